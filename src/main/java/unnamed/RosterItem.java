package unnamed;

public class RosterItem {
	public String address;
	public String label;
	public int priority;
	public String statusText = null; // can be null
	
	public RosterItem(String address, String label) {
	   this.address = address;
	   this.label = label;
	   this.priority = 0;
	}
	
	// return true if this item should sort before the other: lower priority first, then by address
	public boolean sortsBefore(RosterItem other) {
	   if (this.priority != other.priority) {
	      return this.priority < other.priority;
	   } else {
	      // compare addresses
	      return this.address.compareTo(other.address) < 0;
	   }
	}
	
	public static String stripResource(String fullAddress) {
	   int slashIdx = fullAddress.indexOf('/');
	   if (slashIdx == -1) return fullAddress;
	   return fullAddress.substring(0, slashIdx);
	}
}
