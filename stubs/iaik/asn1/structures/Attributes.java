/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.Vector;

/** A list of attributes, at most one per type when added with replace. */
public class Attributes {
  protected Vector<Attribute> attributes_ = new Vector<Attribute>();

  public Attributes() {}

  public Attributes(Attribute[] attributes) { addAttributes(attributes); }

  public void addAttribute(Attribute attribute) { attributes_.addElement(attribute); }

  /** @param replace replace an attribute of the same type instead of adding a second one */
  public void addAttribute(Attribute attribute, boolean replace) {
    for (int i = 0; replace && i < attributes_.size(); i++)
      if (attributes_.get(i).getType().equals(attribute.getType())) {
        attributes_.set(i, attribute);
        return;
      }
    attributes_.addElement(attribute);
  }

  public void addAttributes(Attribute[] attributes) {
    if (attributes != null) for (Attribute a : attributes) addAttribute(a);
  }

  /** The first attribute of this type, or null. */
  public Attribute getAttribute(ObjectID type) {
    for (Attribute a : attributes_) if (a.getType().equals(type)) return a;
    return null;
  }

  public void clearAll() { attributes_.clear(); }

  public Attribute[] toArray() { return attributes_.toArray(new Attribute[0]); }

  public SET toAsn1SET() throws CodingException { return toAsn1SET(true); }

  /** @param sort sort by DER encoding (false keeps the order, e.g. as read) */
  public SET toAsn1SET(boolean sort) throws CodingException { return (SET) ASN.createSetOf(toArray(), sort); }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Attribute a : attributes_) sb.append(a).append('\n');
    return sb.toString();
  }
}
