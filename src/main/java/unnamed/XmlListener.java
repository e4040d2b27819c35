/*
 * Receiver of streamed XML events: element starts with attributes, element ends, text, errors.
 */
package unnamed;

import java.util.Vector;

public interface XmlListener {
	/**
	 * attrs holds Attribute items.
	 */
	public void onStartElement(String tagName, Vector attrs);
	public void onEndElement(String tagName);	
	public void onText(String text);
	public void onError(Throwable e);
}
