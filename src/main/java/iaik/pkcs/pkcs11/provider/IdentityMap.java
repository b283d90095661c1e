/*
 * Keeps a map whose keys match by reference identity rather than equals: put, get and remove each
 * wrap the caller's key in a new IdentityObject, whose equals and hashCode compare the wrapped
 * reference. Two equal but distinct keys therefore occupy separate entries.
 */
package iaik.pkcs.pkcs11.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class IdentityMap {

  private Map map_;

  IdentityMap() {
    this.map_ = new HashMap();
  }

  IdentityMap(int expectedMaxSize) {
    this.map_ = new HashMap(expectedMaxSize);
  }

  Object put(Object key, Object value) {
    return this.map_.put(new IdentityObject(key), value);
  }

  Object get(Object key) {
    return this.map_.get(new IdentityObject(key));
  }

  Object remove(Object key) {
    return this.map_.remove(new IdentityObject(key));
  }

  int size() {
    return this.map_.size();
  }

  Collection keySet() {
    // Builds a new Vector snapshot of the unwrapped keys, so later changes to the map do not show
    // in it.
    Vector keySet = new Vector(this.map_.size());
    for (Iterator iterator = this.map_.keySet().iterator(); iterator.hasNext(); ) {
      IdentityObject obj = (IdentityObject) iterator.next();
      keySet.addElement(obj.getObject());
    }
    return keySet;
  }

}
