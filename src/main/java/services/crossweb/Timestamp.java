/*
 * Looks up two static methods of services.timestamp.TimestampRegistration by reflection, once,
 * inside a lazily built single instance, and forwards register and view calls to them. getInstance
 * must succeed before either call, and a failed lookup reaches its caller as a checked exception.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Shell;

public class Timestamp
{
  private static Timestamp instance;
  private static Object lock = new Object();
  private Method registerMethod;
  private Method viewMethod;
  
  public static Timestamp getInstance()
    throws NoSuchMethodException, ClassNotFoundException
  {
    if (instance == null)
      synchronized (lock)
      {
        // Checked again under the lock so that threads racing past the first test still build only
        // one instance.
        if (instance == null)
        	instance = new Timestamp();
      }
    return instance;
  }
  
  private Timestamp()
	  throws ClassNotFoundException, NoSuchMethodException
  {
	  Class clazz = Class.forName("services.timestamp.TimestampRegistration");
	  
	  // The target is show(Shell, String, Resource[]).
	  registerMethod = clazz.getMethod("show", new Class[] { Shell.class, String.class, Resource[].class });
	  
	  viewMethod = clazz.getMethod("viewTimestamp", String.class);
  }
  
  public void register(Shell shell, Resource[] resources)
  {
    try
    {
      // The null target means show must be static; the current person's ID is passed as its String
      // argument.
      registerMethod.invoke(null, new Object[] { shell, Person.getCurrentPerson().getID(), resources });
    }
    catch (Exception e)
    {
    	// Every failure, including an exception thrown inside show, is logged here and not passed
    	// on to the caller.
    	Log.err("TimestampAction:run", e);
    }
  }
  
  /**
   * Unlike register, failures propagate; an exception thrown inside viewTimestamp arrives wrapped
   * in InvocationTargetException.
   */
  public void view(Shell shell, String URI) throws InvocationTargetException, IllegalAccessException {
	  viewMethod.invoke(null, new Object[] { URI });
  }
  
}
