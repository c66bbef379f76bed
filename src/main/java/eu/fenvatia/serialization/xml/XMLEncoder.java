package eu.fenvatia.serialization.xml;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Provides simple and lightweight object-to-xml encoding.
 *
 */
public class XMLEncoder{
	/**
	 * Default constructor. Accepts an output stream as destination of the resulting xml.
	 * @param ostm The output stream to which the resulting xml shall be written.
	 * @throws Exception
	 */
	public XMLEncoder(OutputStream ostm) throws Exception{
		m_outputStream=ostm;
		// Autoflush is on, so each println pushes the buffered bytes through to the stream. All
		// text is encoded as UTF-8 to match the declaration printed next.
		m_writer=new PrintStream (new BufferedOutputStream(ostm),true,"UTF8");
		m_writer.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		m_writer.println();
	}
	private OutputStream m_outputStream=null;
	private PrintStream  m_writer=null;
	//addresses typical primitive types, where the ret value will be the object as string.
	//if the return value is a SerializationComplexType, then we have not a primitive type.
	private Object serializePrimitiveType(Object obj){
		// This marker means the value is not primitive. The caller then recurses into its getters
		// instead of printing text.
		Object ret=new SerializationComplexType();
		if(obj instanceof Integer){ret=((Integer)obj).toString();}
		else if(obj instanceof Long){ret=((Long)obj).toString();}
		else if(obj instanceof String){ret=(String)obj;}
		else if(obj instanceof Double){ret=((Double)obj).toString();}
		else if(obj instanceof Float){ret=((Float)obj).toString();}
		else if(obj instanceof Boolean){ret=((Boolean)obj).toString();}
		else if(obj instanceof Short){ret=((Short)obj).toString();}
		else if(obj instanceof Byte){ret=((Byte)obj).toString();}
		else if(obj instanceof Character){ret=((Character)obj).toString();}
		return ret;
	}
	private String xmlEncodeSpecialChars(String strin){
		// The '&' must be replaced first. Otherwise the '&' in "&lt;" would become "&amp;lt;".
		char[] findArray={'&','<','>'};
		String[] replaceWith={"&amp;","&lt;","&gt;"};
		String ret=strin;
		for(int i=0;i<findArray.length;i++){
			ret=ret.replace(""+findArray[i],replaceWith[i]);
		}
		return ret;
	}
	/**
	 * Closes all underlying resources/streams.
	 */
	public void close() throws Exception{
		// Pending buffered output is flushed before the stream is closed.
		m_writer.flush();
		m_writer.close();
	}
	/**
	 * Writes a given object (incl. its properties) to the underlying stream in XML format.
	 * @param obj The object to encode.
	 * @throws Exception Thrown, if encoding of a complex property/ object failed.
	 */
	public void writeObject(Object obj) throws Exception{
		writeObject(obj,0);
	}
	private void writeValue(String propName, Object value, Class typeOfValue, int level,Method mtd, XMLClassName annotClassName) throws Exception{
		m_writer.print("<"+propName);
		// The attribute records the runtime class, not the declared return type.
		if(annotClassName!=null && value!=null) m_writer.print(" classname=\""+value.getClass().getName()+"\"");
		if(value==null){m_writer.print(" nilable=\"yes\"/>");}
		else if(typeOfValue.isEnum() || value instanceof Enum<?>){
			m_writer.print(">"+value.toString()+"</"+propName+">");
		}else if(typeOfValue.isArray() || value instanceof List<?>){

			Class itemType=null;

			if(typeOfValue.isArray()){
				itemType=typeOfValue.getComponentType();
			}else{
				// List element types are read from the getter's generic signature. A getter
				// returning a raw subclass such as "class Names extends ArrayList<String>" falls
				// back to that subclass's generic superclass. A list inside a list has no getter;
				// an item type that is generic gives its raw class, one that is unknown (a raw
				// List) gives Object.
				Type type = mtd!=null ? mtd.getGenericReturnType() : typeOfValue;
				if(!(type instanceof ParameterizedType)){ //fall back to the generic superclass of the return type
					type=typeOfValue.getGenericSuperclass();
				}
				Type itemArg = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
				itemType = itemArg instanceof ParameterizedType ? (Class) ((ParameterizedType) itemArg).getRawType() : itemArg instanceof Class ? (Class) itemArg : Object.class; 
			}

			String arrayName=propName;
			String arrayItemName=itemType.getSimpleName().toLowerCase();
			// For an int[][] property the component type is int[], whose simple name "int[]"
			// becomes the item tag "int".
			if(arrayItemName.endsWith("[]"))arrayItemName=arrayItemName.substring(0, arrayItemName.length()-2);
			/**
			 * Override array names with annotations.
			 */
			if(mtd!=null){
				//filter for annotation:
				for(Annotation annot : mtd.getDeclaredAnnotations()){
					if (annot instanceof XMLArray){
						XMLArray x=(XMLArray)annot;
						// Only the first annotation value is used.
						arrayName=x.value()[0];
					}else if (annot instanceof XMLArrayItem){
						XMLArrayItem x=(XMLArrayItem)annot;
						arrayItemName=x.value()[0];
					}
				}
			}


			Object arr=null;
			if(typeOfValue.isArray()){
				arr=value;
			}else{
				// Converting the list to an array lets one loop serve both lists and arrays.
				arr=((List)value).toArray();
			}

			//write array:
			m_writer.print(">");
			m_writer.println();
			if(arr!=null){
				for(int index=0;index<Array.getLength(arr);index++){
					Object item=Array.get(arr, index);
					writeValue(arrayItemName,item,itemType,level+1,null, null);
					m_writer.println();
				}
			}
			m_writer.print("</"+propName+">");
			m_writer.println();
		}else{
			m_writer.print(">");
			Object serValue=serializePrimitiveType(value);
			if(serValue instanceof SerializationComplexType){
				// Nested objects get no class-named wrapper. Their properties are written directly
				// inside the property element.
				writeObject(value, level+1);
			}else{
				m_writer.print(xmlEncodeSpecialChars((String)serValue));
			}
			m_writer.print("</"+propName+">");
		}
		m_writer.println();
	}
	public void writeObject(Object obj,int level) throws Exception{
		Class srcClass=obj.getClass();
		// getMethods includes inherited public methods, and its order is unspecified, so element
		// order can vary.
		Method[] methods=srcClass.getMethods();
		String className=srcClass.getSimpleName().toLowerCase();
		if(level==0){
			m_writer.print("<"+className+">");
			m_writer.println();
		}
		for(Method mtd:methods){
			boolean startsWithGet=mtd.getName().startsWith("get");
			if(startsWithGet ||mtd.getName().startsWith("is")){
				if (!mtd.getReturnType().equals(Void.class)  //method has a return value (= return type is not void)
						&& !mtd.getReturnType().equals(void.class)
						&& !(mtd.getParameterTypes().length!=0) //method has no parameters
						&& !(mtd.getDeclaringClass().equals(Object.class)) //method was not declared by Object Class (skip toString(), getClass(), etc.)
						){ //is a getter or cast-boolean method:
					// Property names are lowercased, so getFirstName becomes "firstname".
					String propName=mtd.getName().substring(startsWithGet?3:2);
					propName=propName.toLowerCase();
					boolean ignoreMethod=false;
					XMLClassName annotClassName=null;
					for(Annotation annot : mtd.getAnnotations()){
						if (annot instanceof XMLIgnore) {
							ignoreMethod=true;
						}else if (annot instanceof XMLClassName){
							annotClassName=(XMLClassName)annot;
						}else if (annot instanceof XMLArray){
							// The element of a list or array takes its annotated name
							propName=((XMLArray)annot).value()[0];
						}
						
					}
					if(!ignoreMethod){
						Object value=mtd.invoke(obj);
						writeValue(propName,value, mtd.getReturnType(), level,mtd,annotClassName);
					}
				}
			}
		}
		if(level==0){
			m_writer.print("</"+className+">");
			m_writer.println();
		}
	}
}
