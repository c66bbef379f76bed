/*
 * Presents a script-defined data definition through the same getter names as the JSON-based SQL
 * settings, reading each value from a member of a wrapped script object. fromFileArray runs a
 * configuration script, calls its global getDataDefinition function and wraps each element of the
 * returned array in one instance. Two values are fixed instead of read: the filter operator is
 * always "OR" and the empty-field check is always false. The single-string getters turn any lookup
 * failure into null, while the list and map getters pass the wrapper's exceptions on to the
 * caller.
 */
package eu.fenvatia.elo.ix.helperplugins;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class DynKwlSqlQuerySettingsJS
{
  /**
   * The wrapped script value; every getter reads from it, and innerValue exposes its underlying
   * object.
   */
  private ScriptObjectMirrorStub stub;

  public DynKwlSqlQuerySettingsJS(ScriptObjectMirrorStub stub)
  {
    this.stub = stub;
  }

  public Object innerValue()
  {
    return stub.getValue();
  }

  public String getFilterOperator()
  {
    return "OR";
  }

  public String getDbResName()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    try
    {
      // Any exception, including the ClassCastException for a member that is not a string, yields
      // null.
      return (String) stub.getMember("dbResName");
    } catch (Exception ex)
    {
      return null;
    }
  }

  public String getMaskName()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    try
    {
      return (String) stub.getMember("maskName");
    } catch (Exception ex)
    {
      return null;
    }
  }

  public HashMap<String, String> getColumns()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringMap("columns");
  }

  public HashMap<String, String> getFilterKeys()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringMap("filterKeys");
  }

  public HashMap<String, String> getSubSelects()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringMap("subSelects");
  }

  public ArrayList<String> getCriteria()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("criteria");
  }

  public ArrayList<String> getKeyNames()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("keyNames");
  }

  public ArrayList<String> getHeaders()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("headers");
  }

  public ArrayList<String> getOrderBy()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("orderBy");
  }

  public ArrayList<String> getGroupBy()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("groupBy");
  }

  public ArrayList<String> getTableName()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("tableName");
  }

  /**
   * Widths come back as strings here, not as integers.
   */
  public ArrayList<String> getColumnWidths()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return stub.getStringValues("columnWidths");
  }

  /**
   * Wrapped instead of cast, so sqlString may be a script function as well as text;
   * getSqlStringCall invokes it.
   */
  public ScriptObjectMirrorStub getSqlString() 
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return new ScriptObjectMirrorStub(stub.getMember("sqlString"));
  }

  /**
   * Calls the member sqlString with the given arguments; a result that is not a string fails the
   * cast with ClassCastException.
   */
  public String getSqlStringCall(Object... args) 
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    return (String) stub.callMember( "sqlString" , args );
  }


  public Boolean getEmptyFieldCheck()
  {
    return Boolean.FALSE;
  }

  public String getKeyRegEx()
      throws IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException
  {
    try
    {
      return (String) stub.getMember("keyRegEx");
    } catch (Exception ex)
    {
      return null;
    }
  }

  public static DynKwlSqlQuerySettingsJS[] fromFileArray(File file)
      throws NoSuchMethodException, ScriptException, IOException,
      IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, SecurityException
  {
    ScriptEngineManager manager = new ScriptEngineManager();
    String[] engineNames = new String[]
        { };
    ScriptEngine engine = null;
    // Tries each name in order and keeps the first engine that resolves; lookup errors are ignored
    // and the next name is tried. When none resolves, engine stays null and the Rhino branch below
    // runs.
    for (int i = 0; i < engineNames.length; i++)
    {
      try
      {
        engine = manager.getEngineByName(engineNames[i]);
        if (engine != null)
          break;
      } catch (Exception ex)
      {
      }
    }
    ArrayList<DynKwlSqlQuerySettingsJS> result = new ArrayList<DynKwlSqlQuerySettingsJS>();
    if (engine == null)
    {
      // Context.enter binds a Rhino context to the current thread; the finally block's
      // Context.exit releases it even when reading, evaluating or calling the script fails.
      Context ctx = Context.enter();
      try
      {
        // Initialize the standard objects (Object, Function, etc.)
        // This must be done before scripts can be executed. Returns
        // a scope object that we use in later calls.
        Scriptable scope = ctx.initStandardObjects();
        String scriptCode = "";
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The script is decoded as UTF-8 before evaluation, and "script" serves as its source name
        // in Rhino error messages.
        scriptCode = new String(bytes, "UTF-8");

        // Evaluate the script code in the scope
        ctx.evaluateString(scope, scriptCode, "script", 1, null);

        // Get the function defined in the script
        Function fct = (Function) scope.get("getDataDefinition", scope);

        // Call the function without arguments
        Object objDefinition = fct.call(ctx, scope, scope, new Object[0]);
        // The function must return a JavaScript array, or this cast fails with ClassCastException;
        // each element, such as each object literal in [ {...}, {...} ], becomes one settings
        // instance in order.
        NativeArray ret = (NativeArray)objDefinition;
        for (Object obj : ret)
        {
            result.add(new DynKwlSqlQuerySettingsJS(new ScriptObjectMirrorStub(obj)));
        }
      } finally
      {
        Context.exit();
      }
    } else
    {
      // Same contract on the engine path: evaluate the file, call getDataDefinition and wrap each
      // value of its result.
      engine.eval(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
      Invocable inv = (Invocable) engine;
      ScriptObjectMirrorStub ret = new ScriptObjectMirrorStub(inv.invokeFunction("getDataDefinition"));
      for (Object obj : ret.values())
        result.add(new DynKwlSqlQuerySettingsJS(new ScriptObjectMirrorStub(obj)));
    }

    // An empty definition array yields an empty array, not null.
    return result.toArray(new DynKwlSqlQuerySettingsJS[0]);
  }
}
