/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.util.HashMap;
import java.util.Map;

/** Registry of implementation classes per (base type, key), instantiated on demand. */
public abstract class Factory {
  private final Map<Class, Map<Object, Class>> registry = new HashMap<Class, Map<Object, Class>>();

  protected Factory() {}

  /** Creates an instance of the given implementation class. */
  protected Object create(Class clazz) {
    try {
      return clazz.newInstance();
    } catch (Exception ex) {
      throw new InternalErrorException("Cannot instantiate " + clazz.getName(), ex);
    }
  }

  /** Creates an instance of the class registered for type and parameters. */
  protected Object create(Class type, Object parameters, boolean privileged) throws InstantiationException {
    Class impl;
    synchronized (registry) {
      Map<Object, Class> m = registry.get(type);
      impl = m == null ? null : m.get(parameters);
    }
    if (impl == null) throw new InstantiationException("No implementation registered for " + parameters);
    return create(impl);
  }

  /** Registers implementation impl for type and parameters. */
  protected void register(Class type, Object parameters, Class impl) {
    synchronized (registry) {
      Map<Object, Class> m = registry.get(type);
      if (m == null) registry.put(type, m = new HashMap<Object, Class>());
      m.put(parameters, impl);
    }
  }
}
