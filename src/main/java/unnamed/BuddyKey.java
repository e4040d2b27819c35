package unnamed;

import alnomex.AlnoMexMobile;

/**
 * Hashtable key for a buddy: two keys are equal when their normalized addresses are equal.
 */
public class BuddyKey {
   public String normalized;
   
   /**
    * Normalizing once here keeps equals and hashCode consistent for the key's lifetime.
    */
   public BuddyKey(String username) {
      this.normalized = RosterItem.stripResource(username);
   }
   
   public boolean equals(Object obj) {
      BuddyKey other = (BuddyKey)obj;      
      return this.normalized.equals(other.normalized);
   }
   
   public int hashCode() {
      return this.normalized.hashCode();
   }
}
