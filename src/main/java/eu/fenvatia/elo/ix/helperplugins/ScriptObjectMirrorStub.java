/*
 * Gives one interface over two kinds of script values: Rhino objects, handled directly through the
 * Rhino API, and other objects, whose methods of the same name are found and invoked by reflection
 * on the wrapped object's class. Each accessor checks the Rhino types first and then falls back to
 * reflection, so a non-Rhino object must offer public methods such as getMember, hasMember, keySet
 * or values for the calls made on it. getStringValues and getStringMap build on getMember, values
 * and keySet to turn a member into plain Java strings.
 */
package eu.fenvatia.elo.ix.helperplugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptObjectMirrorStub {

	/**
	 * The wrapped value; it may be null, and then clazz stays null and none of the reflective
	 * paths can be used.
	 */
	private Object objectMirror;
	/**
	 * Class of objectMirror, read once in the constructor and used for every reflective call.
	 */
	private Class<?> clazz;
	
	public ScriptObjectMirrorStub(Object objectMirror) {
		super();
		this.objectMirror = objectMirror;
		if (objectMirror!=null) {
			this.clazz = objectMirror.getClass();
		}
	}
	
	/**
	 * Picks the first public method whose name matches "call" ignoring case, and passes obj plus
	 * the whole args array as its two arguments. The wrapped object must be non-null and have such
	 * a method; otherwise clazz or mtd is null and a NullPointerException is thrown.
	 */
	public Object call(Object obj, Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Method mtd = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equalsIgnoreCase("call")) {
				mtd = m;
				break;
			}
		}
		return mtd.invoke(objectMirror, obj, args);
		
	}

	public Object callMember(String functionName, Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (objectMirror instanceof Scriptable) {
			// A Rhino object: call its function member with the object as "this". The context the
			// script ran in has been exited, so the call enters its own.
			Scriptable obj = (Scriptable) objectMirror;
			Context ctx = Context.enter();
			try {
				// The property is cast to Function, so a member that is missing or is not a
				// function fails with a ClassCastException before any call. The top-level scope of
				// obj serves as the call scope, and obj serves as this.
				Function fct = (Function) ScriptableObject.getProperty(obj, functionName);
				return Context.jsToJava(fct.call(ctx, ScriptableObject.getTopLevelScope(obj), obj, args), Object.class);
			} finally {
				Context.exit();
			}
		}
		// Non-Rhino path: same name search as in call, with functionName and the args array as the
		// two arguments.
		Method mtd = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equalsIgnoreCase("callMember")) {
				mtd = m;
				break;
			}
		}
		return mtd.invoke(objectMirror, functionName, args);
		
	}
	
	public Object getMember(String memberName) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (objectMirror instanceof NativeObject) {
			NativeObject no = (NativeObject)objectMirror;			
			// A string the script put together is a Rhino ConsString; it is read as a Java String
			Object value = no.get(memberName);
			return value instanceof CharSequence ? value.toString() : value;
		}
		// Needs a public getMember(String) on the wrapped class; a null wrapped object fails here
		// because clazz is null.
		return clazz.getMethod("getMember", String.class).invoke(objectMirror, memberName);	
	}

	public Object get(String key) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (objectMirror instanceof NativeObject) {
			NativeObject no = (NativeObject)objectMirror;			
			Object value = no.get(key);
			// Same ConsString-to-String handling as in getMember.
			return value instanceof CharSequence ? value.toString() : value;
		}
		return clazz.getMethod("get", String.class).invoke(objectMirror, key);	
	}

	
	public boolean hasMember(String memberName) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (objectMirror instanceof NativeObject) {
			NativeObject no = (NativeObject)objectMirror;
			// ScriptableObject.has searches only the object's own properties, not its prototype
			// chain.
			return no.has(memberName, no);
		}
		// The reflective result is unboxed, so the target method must return a boolean.
		return (boolean) clazz.getMethod("hasMember", String.class).invoke(objectMirror, memberName);
	}

	public boolean isArray() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Rhino objects never reach the reflective call; among them only a NativeArray counts as
		// an array, and a null wrapped value gives false.
		if (clazz != null && !(objectMirror instanceof Scriptable)) {
			return (boolean)clazz.getMethod("isArray").invoke(objectMirror);
		} else {
			if (objectMirror instanceof NativeArray) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Any non-null value, Rhino ones included, is asked through its own isEmpty method; a null
		// wrapped value counts as empty.
		if (clazz != null) {
			return (boolean)clazz.getMethod("isEmpty").invoke(objectMirror);
		} else {
			if (objectMirror == null) {
				return true;
			}
		}
		return false;
	}

	public boolean isFunction() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Strings are kept off the reflective path along with Rhino objects. Both then give false
		// unless the value is a Rhino Function or BaseFunction.
		if (clazz != null && !(objectMirror instanceof Scriptable) && !(objectMirror instanceof CharSequence)) {
			return (boolean)clazz.getMethod("isFunction").invoke(objectMirror);
		} else {
			if ((objectMirror instanceof Function) || (objectMirror instanceof BaseFunction)) {
				return true;
			}
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	public Set<Object> keySet() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Every non-null value goes through a reflective keySet call, so a null wrapped value
		// yields null rather than an empty set.
		if (clazz != null) {
			return (Set<Object>)clazz.getMethod("keySet").invoke(objectMirror);
		} else {
			if (objectMirror instanceof NativeObject) {
				NativeObject no = (NativeObject)objectMirror;
				return no.keySet();
			}
		}
		return null;
	}


	@SuppressWarnings("unchecked")
	public Collection<Object> values() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// A NativeArray is returned as the collection itself, not a copy; a null wrapped value
		// yields a new empty list.
		if (objectMirror instanceof NativeArray) {
			return (NativeArray)objectMirror;
		} else {
			if (clazz != null) {
				return (Collection<Object>)clazz.getMethod("values").invoke(objectMirror);
			} 
		}
		return new ArrayList<Object>();
	}

	public Object getValue() {
		// The wrapped value itself, e.g. the text of a sqlString member
		return objectMirror;
	}

	
	/**
	 * Collects a member as strings. A String member gives a one-element list and an undefined
	 * member gives an empty list; anything else gives its values(), each turned into text, with
	 * nulls kept. A null member also gives an empty list, because isUndefined is false for null
	 * and values() then returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getStringValues(String memberName) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		ArrayList<String> ret = new ArrayList<>();
		// For a NativeObject, getMember has already turned a ConsString into a String, so isString
		// below can match it.
		ScriptObjectMirrorStub objMember = new ScriptObjectMirrorStub(this.getMember(memberName));
		if (objMember.isString()) {
			ret.add((String)objMember.getObjectMirror());
		} else {
			if (!objMember.isUndefined()) {
				Collection<Object> vals = objMember.values();
				for (Object obj : vals) {
					if (obj!=null) {
						ret.add(obj.toString());
					}
					else {
						ret.add(null);
					}	
				}
			}
		}

		return ret;
	}

	/**
	 * Copies a member's keys and their values as text into a LinkedHashMap, which keeps the order
	 * that keySet gives. An undefined or null member gives an empty map, and a null value is
	 * stored as a null entry.
	 */
	public HashMap<String, String> getStringMap(String memberName) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		HashMap<String, String> ret = new LinkedHashMap<>();
		ScriptObjectMirrorStub objMember = new ScriptObjectMirrorStub(this.getMember(memberName));
		
		if (!objMember.isUndefined() && !objMember.isNull()) {
	
			for (Object key : objMember.keySet()) {
				String keyName = key.toString();
				// Each key is read back through getMember, so the values get the same ConsString
				// handling as single members.
				Object obj = objMember.getMember(keyName);
				String strValue = null;
				if (obj!=null) {
					strValue = obj.toString();
				}
				ret.put(keyName, strValue);
			}
		}
		return ret;
		
	}

	
	
	public boolean isString() {
		if (this.objectMirror instanceof String) {
			return true;
		}
		return false;
	}

	/**
	 * Recognises an undefined value by class name alone, so any class whose fully qualified name
	 * ends in ".Undefined" counts. Null is not undefined here; isNull reports it separately.
	 */
	public boolean isUndefined() {
		if (this.objectMirror == null) {
			return false;
		}
		String undef = this.objectMirror.getClass().getName();
		return undef.endsWith(".Undefined");
	}	

	public boolean isNull() {
		if (this.objectMirror == null) {
			return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * Gets the objectMirror.
	 *
	 * @return the objectMirror
	 */
	public Object getObjectMirror() {
		return objectMirror;
	}
	
}
