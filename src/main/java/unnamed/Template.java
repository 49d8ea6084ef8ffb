package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A template value object. 
 * 
 * This class associates a UID of known length with a list of InfoRecords
 * that are the items in this template.
 * The UID provided for this object must be a 3 letter string that identifies
 * the template being described. There is no automatic management of its uniqueness.
 */
public final class Template {
    public String uid;
    public Vector items;


    /**
     * Construct a Template with the given UID. The UID is of fixed length and
     * so is validated to ensure this is correct.
     * 
     * @param uid - The 3 letter ID that defines this Template.
     * 
     * @throws IllegalArgumentException if the uid param is invalid.
     */
    public Template(final String uid) {
        // A null uid throws NullPointerException here, not IllegalArgumentException.
        if(uid.length() != 3) {
            throw new IllegalArgumentException("Invalid length of template UID");
        }
        
        this.uid = uid;
        items = new Vector();
    }
    
    
    /**
     * Items keep insertion order, and duplicates are kept.
     */
    public final void addItem(final InfoRecord item) {
        items.addElement(item);
    }
    
    
    /**
     * The enumeration reads the live Vector, so items added during enumeration can show up.
     */
    public final Enumeration getItems() {
        return items.elements();
    }


    public final int getItemCount() {
        return items.size();
    }


    /**
     * Output is the uid, ":" and a newline, then one tab-indented line per item, e.g.
     * "abc:\n\titem\n".
     */
    public final String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append(uid);
        buf.append(":\n");

        for (int i=0; i < items.size(); i++) {
            buf.append('\t');
            buf.append(((InfoRecord) items.elementAt(i)).toString());
            buf.append('\n');
        }

        return buf.toString();
    }
}
