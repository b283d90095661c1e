package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * Factory for local implementation classes.
 * 
 */
final class LocalImplementationFactory extends Factory {


  /**
   * The protected constructor.
   */
  protected LocalImplementationFactory() {

  }


  /**
   * Creates an instance of the specified class.
   * @param clazz an already installed class to used for the instantiation.
   * @return the newly created instance.
   */
  protected Object create(Class clazz) {

    try {
      // Requires an accessible no-argument constructor. Instantiation and access failures become
      // unchecked InternalErrorException.
      return clazz.newInstance();
    } catch (InstantiationException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }


  /**
   * Creates an instance of the specified class.
   * @param clazz an already installed class to used for the instantiation.
   * @param parameters the parameters to passed to the constructor.
   * @param privileged passed on to the superclass
   * @return the newly created instance.
   * @throws InstantiationException if thrown by the constructor.
   */
  protected Object create(Class clazz, Object parameters, boolean privileged) 
    throws InstantiationException {

    // Delegates unchanged, so an InstantiationException raised by the constructor reaches the
    // caller.
    return super.create(clazz, parameters, privileged);
  }


  /**
   * Installs a class providing a local implementation.
   * @param clazz the class providing the local implementation.
   * @param parameters the registration parameters
   * @param paramClass the class whose objects 
   * are accepted as parameters to the constructor of the implementation class.
   */
  protected void register(Class clazz, Object parameters, Class paramClass) {

    // Delegates unchanged. Overridden so the registration is reachable inside this final class's
    // package.
    super.register(clazz, parameters, paramClass);
  }

}
