/*
 * Serializes Java values into XML-RPC style XML text written to a PrintWriter. A static table of
 * encoder instances, built once when the class loads, is searched in the order of the Classes
 * array, and the first encoder whose canHandleClass accepts the value's class writes it. The
 * container encoders (map, collection, invocation and throwable) call back into the static encode
 * for their elements, sharing the same writer and id. encodeResponse wraps a result or a fault in
 * a methodResponse element. typeForObject and signatureForMethod use the same ordered lookup to
 * report XML-RPC type names instead of writing anything.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFormatter;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public
abstract class SZRPCEncoder {
/**
 * The order of this array is the search order, and the first match wins. MapEncoder comes before
 * CollectionEncoder, so a class that is both a Map and a Collection becomes a struct.
 * ObjectEncoder must stay last because Object.class is assignable from every reference class.
 */
private static final Class Classes[] = {
      MapEncoder.class, 
      CollectionEncoder.class,
      StringEncoder.class, 
      BooleanEncoder.class, 
      IntegerEncoder.class, 
      DoubleEncoder.class,
      ByteArrayEncoder.class,
      DateEncoder.class,
      CalendarEncoder.class,
      SZDateEncoder.class, 
      SZInvocationEncoder.class,
      ThrowableEncoder.class,
      ObjectEncoder.class 
    };
/**
 * These three indices must equal the positions of StringEncoder, SZDateEncoder and
 * ThrowableEncoder in Classes (2, 9 and 11). If Classes is reordered without updating them,
 * stringEncoder(), szdateEncoder() and throwableEncoder() return the wrong encoder.
 */
private static final int StringEncoderIndex = 2;
private static final int SZDateEncoderIndex = 9;
private static final int ThrowableEncoderIndex = 11;
private static final String Header = "<?xml version=\"1.0\" encoding=\"ISO8859_1\"?>";
private static final String OpenMethodResponseTag = "<methodResponse>";
private static final String CloseMethodResponseTag = "</methodResponse>";
private static final String OpenParamsTag = "<params>";
private static final String CloseParamsTag = "</params>";
private static final String OpenParamTag = "<param>";
private static final String CloseParamTag = "</param>";
private static final String OpenValueTag = "<value>";
private static final String CloseValueTag = "</value>";
/**
 * Holds one instance per Classes entry, in the same order. It is assigned only by the static
 * initializer below and is read by every call after that.
 */
private 	   static SZRPCEncoder _encoders[] = null;

static {
  SZRPCEncoder encoder;
  Class[]      classes = Classes;
  int          length = classes.length;
  int          i;
  
  _encoders = new SZRPCEncoder[length];
  for(i = 0; i < length; ++i) {
    Class _class = classes[i];
    try {
      // Any exception from newInstance is rethrown as a RuntimeException from the static
      // initializer. This aborts class initialization, so no SZRPCEncoder method can be used
      // afterwards.
      SZRPCEncoder._encoders[i] = (SZRPCEncoder)_class.newInstance();
    } catch (Exception except) {
      throw new RuntimeException(new StringBuffer("SZRPCEncoder.encoders: ").append(except).toString());
    }
  }
}

protected 
SZRPCEncoder() {
  super();

  return;
}

/**
 * Default matching accepts objectType itself and any subclass or implementing class. The String,
 * Integer and Double encoders override this to accept extra wrapper types. A null class throws
 * instead of returning false.
 */
protected boolean 
canHandleClass(Class type) {
    if(type != null) {
      if(objectType().isAssignableFrom(type)) 
        return true;
      else  
        return false;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.canHandleClass: null class.");
    }

}

/**
 * Writes value using the first encoder that accepts its class. id is forwarded unchanged through
 * every nested call, and only SZInvocationEncoder uses it. Null value or null writer throws
 * IllegalArgumentException.
 */
public static void 
encode(Object value, PrintWriter out, String id) {
    if(value != null) {
      if(out != null) {
        Class         valueClass = SZRuntime.classForObject(value);
  
        // Guards against SZRuntime.classForObject returning a class the value is not an instance
        // of. In that case the method throws rather than casting the value to the wrong type
        // inside an encoder.
        if(valueClass.isInstance(value)) {
          SZRPCEncoder encoders[] = SZRPCEncoder.encoders();
          int          num = encoders.length;
          int          i;

          for(i = 0; i < num; ++i) {
            SZRPCEncoder encoder = encoders[i];
          
            if(encoder.canHandleClass(valueClass) == true) {
	      encoder.encodeObject(value, out, id);
	      return;
	    }
	  
          }

	  // If no encoder accepts the class, only a warning is logged and nothing is written. Any tags
	  // the caller already opened then enclose empty content.
	  SZLog.warning(new StringBuffer("Don't know how to encode '").append(valueClass.getName()).append("'.").toString());
        } else {
	  throw new IllegalArgumentException(new StringBuffer("SZRPCEncoder.encode: '").append(value).append("' not an instance.").toString());
        }
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.encode: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.encode: null object.");
    }

}

protected abstract void 
encodeObject(Object value, PrintWriter out, String id);

/**
 * Writes a complete methodResponse: a Throwable becomes a fault element, and any other value goes
 * inside params/param/value. For example, "hi" yields
 * <methodResponse><params><param><value><string>hi</string></value></param></params></methodResponse>.
 * A null writer throws.
 */
public static void 
encodeResponse(Object response, PrintWriter out) {  
    if(out != null) {
      out.write(OpenMethodResponseTag);
      if(response != null) {
        SZRPCEncoder throwableEncoder = SZRPCEncoder.throwableEncoder();
        Class        responseClass = SZRuntime.classForObject(response);
      
        // The throwable encoder is checked before the normal path so a fault is written directly
        // under methodResponse without the params wrapper.
        if(throwableEncoder.canHandleClass(responseClass)) {
          throwableEncoder.encodeObject(response, out, null);
        } else {
          out.write(OpenParamsTag);
          out.write(OpenParamTag);
          out.write(OpenValueTag);
          SZRPCEncoder.encode(response, out, null);
          out.write(CloseValueTag);
          out.write(CloseParamTag);
          out.write(CloseParamsTag);
        }
      } else {
        // A null response still produces the params structure, with an empty value element.
        out.write(OpenParamsTag);
        out.write(OpenParamTag);
        out.write(OpenValueTag);
        out.write(CloseValueTag);
        out.write(CloseParamTag);
        out.write(CloseParamsTag);
      }
      out.write(CloseMethodResponseTag);
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.encodeResponse: null writer.");
    }

}

private static SZRPCEncoder[]
encoders() {
  return SZRPCEncoder._encoders;
}

protected abstract Class
  objectType();

protected abstract String 
  rpcType();

/**
 * Builds a list of XML-RPC type names: the return type first, then each parameter type in
 * declaration order. The result is null for static methods, void methods, or when any type has no
 * XML-RPC name. A null method throws.
 */
public static Collection
signatureForMethod(Method method) {
    if(method != null) {
      int mod = method.getModifiers();
      // Static methods are excluded, so only instance methods get a signature.
      if(Modifier.isStatic(mod) == false) {
        Collection signature = new ArrayList();
        Class      type = method.getReturnType();

        // A void return type has no XML-RPC name, so such methods yield null.
        if(!type.equals(Void.TYPE)) {
          String rpcType = SZRPCEncoder.typeForObject(type);

          if(rpcType != null) {
            Class[] parameterTypes = method.getParameterTypes();

            signature.add(rpcType);

            if(parameterTypes != null && parameterTypes.length > 0) {
              int num = parameterTypes.length;
              int i;

              for(i = 0; i < num; ++i) {
                Class  parameterType = parameterTypes[i];

                // One parameter without a type name discards the whole signature, including types
                // already added.
                rpcType = SZRPCEncoder.typeForObject(parameterType);
                if(rpcType != null)
                  signature.add(rpcType);
                else
                  return null;
              }
            }

            return signature;
          }
        }
      }

      return null;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.signatureForMethod: null method.");
    }

}

private static SZRPCEncoder
stringEncoder() {
  return _encoders[StringEncoderIndex];
}

private static SZRPCEncoder
szdateEncoder() {
  return _encoders[SZDateEncoderIndex];
}

private static SZRPCEncoder
throwableEncoder() {
  return _encoders[ThrowableEncoderIndex];
}

/**
 * Returns rpcType of the first encoder accepting obj's class, using the same order as encode. When
 * that encoder is ObjectEncoder, whose rpcType is null, the result is null. A null argument
 * throws.
 */
public static String 
typeForObject(Object obj) {
    if(obj != null) {
      Class         objClass = SZRuntime.classForObject(obj);
      SZRPCEncoder encoders[] = SZRPCEncoder.encoders();
      int          num = encoders.length;
      int          i;

      for(i = 0; i < num; ++i) {
        SZRPCEncoder encoder = encoders[i];
      
        if(encoder.canHandleClass(objClass) == true) 
	  return encoder.rpcType();
      }

      return null;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.typeForObject: null object.");
    }

}

/**
 * Encodes a Map as a struct. Each entry becomes a member whose name is the key's toString and
 * whose value is encoded recursively. Members follow the map's keySet iteration order.
 */
private final static
class MapEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Map.class;
private static final String RPCType = "struct";
private static final String OpenStructTag = "<struct>";
private static final String CloseStructTag = "</struct>";
private static final String OpenMemberTag = "<member>";
private static final String CloseMemberTag = "</member>";
private static final String OpenNameTag = "<name>";
private static final String CloseNameTag = "</name>";
private static final String OpenValueTag = "<value>";
private static final String CloseValueTag = "</value>";

protected 
MapEncoder() {
  return;
}

protected void 
encodeObject(Object map, PrintWriter out, String id) {
    if(map != null) {
      if(out != null) {
	Map        m = (Map)map;
	Collection keys = m.keySet();

        out.write(OpenStructTag);
	if(keys != null) {
          Iterator keyIterator = keys.iterator();

	  while(keyIterator.hasNext()) {
	    Object key = keyIterator.next();
	    Object object = m.get(key);

	    // Entries whose value is null are left out entirely, so {a=1, b=null} yields
	    // <struct><member><name>a</name><value><int>1</int></value></member></struct>.
	    if(object != null) {
              out.write(OpenMemberTag);
              out.write(OpenNameTag);
	      out.write(key.toString());
              out.write(CloseNameTag);
              out.write(OpenValueTag);
	      // Nested values go back through the static encode so they get the same type dispatch as
	      // top-level values.
	      SZRPCEncoder.encode(object, out, id);
              out.write(CloseValueTag);
              out.write(CloseMemberTag);
	    }
          }
        }
        out.write(CloseStructTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.MapEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.MapEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // MapEncoder

/**
 * Encodes any Collection as array/data, writing one value element per element in iterator order.
 */
private final static
class CollectionEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Collection.class;
private static final String RPCType = "array";
private static final String OpenArrayTag = "<array>";
private static final String CloseArrayTag = "</array>";
private static final String OpenDataTag = "<data>";
private static final String CloseDataTag = "</data>";
private static final String OpenValueTag = "<value>";
private static final String CloseValueTag = "</value>";

protected 
CollectionEncoder() {
  return;
}

protected void 
encodeObject(Object collection, PrintWriter out, String id) {
    if(collection != null) {
      if(out != null) {
	Collection        c = (Collection)collection;
	Iterator          iterator = c.iterator();

        out.write(OpenArrayTag);
        out.write(OpenDataTag);
	while(iterator.hasNext()) {
	  Object object = iterator.next();

          out.write(OpenValueTag);
	  // A null element still writes an empty value element, so positions are kept. For example,
	  // [1, null] yields <array><data><value><int>1</int></value><value></value></data></array>.
	  if(object != null)
	    SZRPCEncoder.encode(object, out, id);
          out.write(CloseValueTag);
	}
        out.write(CloseDataTag);
        out.write(CloseArrayTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.CollectionEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.CollectionEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // CollectionEncoder

/**
 * Writes a string element, escaping characters so the result is well-formed XML text.
 */
private final static
class StringEncoder extends SZRPCEncoder {
private static final Class  ObjectType = String.class;
private static final String RPCType = "string";
private static final String OpenTag = "<string>";
private static final String CloseTag = "</string>";

protected 
StringEncoder() {
  return;
}

/**
 * Accepts Character as well as String, and a Character is written as a one-character string.
 */
protected boolean 
canHandleClass(Class type) {
    if(type != null) {
      if(
          (String.class.isAssignableFrom(type)) 
          || 
          (Character.class.isAssignableFrom(type)) 
        ) {
        return true;
      } else  
        return false;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.canHandleClass: null class.");
    }

}

protected void 
encodeObject(Object string, PrintWriter out, String id) {
    if(string != null) {
      if(out != null) {
        // toString is used rather than a cast so that Character values, which this encoder also
        // accepts, can be handled.
        String s = string.toString();
        char[] buffer = s.toCharArray();
        int    len = buffer.length;
        int    i;
      
        out.write(OpenTag);
        for(i = 0; i < len; ++i){
          char c = buffer[i];
      
          // The five XML special characters become entity references. Newline, carriage return and
          // tab are passed through unchanged.
          if(c == '<')
            out.write("&lt;");
          else if(c == '>')
            out.write("&gt;");
          else if(c == '&')
            out.write("&amp;");
          else if(c == 0x27) // apostrophe
            out.write("&apos;");
          else if(c == 0x22) // quote
            out.write("&quot;");
          else if(c == '\n' || c == '\r' || c == '\t')
            out.write(c);
          else {
            // Characters above 127 become hexadecimal character references using the lowercase
            // digits from Integer.toHexString. For example, 'é' (0xE9) is written as &#xe9;. This
            // keeps every written character within ASCII. Other characters up to 127 are written
            // as they are.
            if(c > 127) {
 	      out.write("&#x");
 	      out.write(Integer.toHexString(c));
 	      out.write(';');
            } else
              out.write(c);
          }
        }
        out.write(CloseTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.StringEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.StringEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // StringEncoder

/**
 * Encodes a Boolean as a boolean element holding 1 for true and 0 for false.
 */
private final static
class BooleanEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Boolean.class;
private static final String RPCType = "boolean";
private static final String OpenTag = "<boolean>";
private static final String CloseTag = "</boolean>";
private static final String False = "0";
private static final String True = "1";

protected 
BooleanEncoder() {
  return;
}

protected void 
encodeObject(Object boole, PrintWriter out, String id) {
    if(boole != null) {
      if(out != null) {
	boolean b = ((Boolean)boole).booleanValue();

        out.write(OpenTag);
	if(b == true)
	  out.write(True);
	else
	  out.write(False);
        out.write(CloseTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.BooleanEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.BooleanEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // BooleanEncoder

/**
 * Writes the decimal toString of the value in an int element.
 */
private final static
class IntegerEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Integer.class;
private static final String RPCType = "int";
private static final String OpenTag = "<int>";
private static final String CloseTag = "</int>";

protected 
IntegerEncoder() {
  return;
}

/**
 * Byte and Short are accepted here too, so Short 7 is written as <int>7</int>.
 */
protected boolean 
canHandleClass(Class type) {
    if(type != null) {
      if(
          (Integer.class.isAssignableFrom(type)) 
          || 
          (Byte.class.isAssignableFrom(type)) 
          ||
          (Short.class.isAssignableFrom(type)) 
        ) {
        return true;
      } else  
        return false;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.canHandleClass: null class.");
    }

}

protected void 
encodeObject(Object integer, PrintWriter out, String id) {
    if(integer != null) {
      if(out != null) {
        out.write(OpenTag);
        out.write(integer.toString());
        out.write(CloseTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.IntegerEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.IntegerEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // IntegerEncoder

/**
 * Writes the value's toString in a double element.
 */
private final static
class DoubleEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Double.class;
private static final String RPCType = "double";
private static final String OpenTag = "<double>";
private static final String CloseTag = "</double>";

protected 
DoubleEncoder() {
  return;
}

/**
 * Long is routed here rather than to IntegerEncoder, so 5L is written as <double>5</double>. Float
 * values also come here, using Float.toString.
 */
protected boolean 
canHandleClass(Class type) {
    if(type != null) {
      if(
          (Double.class.isAssignableFrom(type)) 
          || 
          (Float.class.isAssignableFrom(type)) 
        ) {
        return true;
      } else if(Long.class.isAssignableFrom(type)) 
        return true;
      else  
        return false;
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.canHandleClass: null class.");
    }

}

protected void 
encodeObject(Object doub, PrintWriter out, String id) {
    if(doub != null) {
      if(out != null) {
        out.write(OpenTag);
        out.write(doub.toString());
        out.write(CloseTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.DoubleEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.DoubleEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // DoubleEncoder

/**
 * Encodes a byte[] as a base64 element. Its objectType is the array class, so the default
 * canHandleClass matches only byte[].
 */
private final static
class ByteArrayEncoder extends SZRPCEncoder {
private static final Class  ObjectType = byte[].class;
private static final String RPCType = "base64";
private static final String OpenTag = "<base64>";
private static final String CloseTag = "</base64>";

protected 
ByteArrayEncoder() {
  return;
}

protected void 
encodeObject(Object byteArray, PrintWriter out, String id) {
    if(byteArray != null) {
      if(out != null) {
	byte[] bytes = (byte[])byteArray;
        // Base64.encode produces the encoded form, which is turned into a String before writing.
        String encoded = new String(Base64.encode(bytes));
      
        out.write(OpenTag);
        out.write(encoded);
        out.write(CloseTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.ByteArrayEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.ByteArrayEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // ByteArrayEncoder

/**
 * Converts a java.util.Date to an SZDate and delegates to the SZDate encoder, so Date, Calendar
 * and SZDate all produce the same dateTime.iso8601 element.
 */
private final static
class DateEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Date.class;

protected 
DateEncoder() {
  return;
}

protected void 
encodeObject(Object date, PrintWriter out, String id) {
    if(date != null) {
      if(out != null) {
        SZDate szdate = SZDate.dateWithDate((Date)date);

        szdateEncoder().encodeObject(szdate, out, id);
      } else
        throw new IllegalArgumentException("SZRPCEncoder.DateEncoder.encodeObject: null writer.");
    } else
      throw new IllegalArgumentException("SZRPCEncoder.DateEncoder.encodeObject: null object.");

}

protected Class 
objectType() {
  return ObjectType;
}

/**
 * Reports the SZDate encoder's type name so typeForObject gives the same name for all three date
 * types.
 */
protected String
rpcType() {
  return szdateEncoder().rpcType();
}

} // DateEncoder

/**
 * Handles Calendar values through the same SZDate path as DateEncoder.
 */
private final static
class CalendarEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Calendar.class;

protected 
CalendarEncoder() {
  return;
}

protected void 
encodeObject(Object calendar, PrintWriter out, String id) {
    if(calendar != null) {
      if(out != null) {
        // Calendar.getTime yields the calendar's instant as a Date, which is then wrapped as an
        // SZDate.
        SZDate szdate = SZDate.dateWithDate(((Calendar)calendar).getTime());

        szdateEncoder().encodeObject(szdate, out, id);
      } else
        throw new IllegalArgumentException("SZRPCEncoder.CalendarEncoder.encodeObject: null writer.");
    } else
      throw new IllegalArgumentException("SZRPCEncoder.CalendarEncoder.encodeObject: null object.");

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return szdateEncoder().rpcType();
}

} // CalendarEncoder

/**
 * Writes an SZDate as a dateTime.iso8601 element, using text produced by a named formatter.
 */
private final static
class SZDateEncoder extends SZRPCEncoder {
private static final Class  ObjectType = SZDate.class;
private static final String RPCType = "dateTime.iso8601";
private static final String OpenTag = "<dateTime.iso8601>";
private static final String CloseTag = "</dateTime.iso8601>";
private static final String FormatterName = "ISO8601";
/**
 * The formatter is looked up by name once, when this class is initialized, and then shared by
 * every encodeObject call.
 */
private static final SZFormatter Formatter = SZFormatter.formatterWithName(SZDateEncoder.FormatterName);

protected 
SZDateEncoder() {
  return;
}

protected void 
encodeObject(Object date, PrintWriter out, String id) {
    if(date != null) {
      if(out != null) {
        out.write(OpenTag);
        out.write(SZDateEncoder.Formatter.formatObject(date));
        out.write(CloseTag);
      } else
        throw new IllegalArgumentException("SZRPCEncoder.SZDateEncoder.encodeObject: null writer.");
    } else
      throw new IllegalArgumentException("SZRPCEncoder.SZDateEncoder.encodeObject: null object.");

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // SZDateEncoder

/**
 * Encodes an SZInvocation as a methodCall element. The element holds the method name and, if there
 * are any arguments, a params list with one param per argument.
 */
private final static
class SZInvocationEncoder extends SZRPCEncoder {
private static final Class  ObjectType = SZInvocation.class;
private static final String RPCType = "methodCall";
private static final String OpenMethodCallTag = "<methodCall>";
private static final String CloseMethodCallTag = "</methodCall>";
private static final String OpenMethodNameTag = "<methodName>";
private static final String CloseMethodNameTag = "</methodName>";
private static final String OpenParamsTag = "<params>";
private static final String CloseParamsTag = "</params>";
private static final String OpenParamTag = "<param>";
private static final String CloseParamTag = "</param>";
private static final String OpenValueTag = "<value>";
private static final String CloseValueTag = "</value>";

protected 
SZInvocationEncoder() {
  return;
}

protected void 
encodeObject(Object invocation, PrintWriter out, String id) {
    if(invocation != null) {
      if(out != null) {
        SZInvocation inv = (SZInvocation)invocation;
        Object       args[] = inv.arguments();
  
        out.write(OpenMethodCallTag);
        out.write(OpenMethodNameTag);
	// When id is given, it prefixes the name with a dot: id "calc" and name "add" give
	// <methodName>calc.add</methodName>. With a null id, only the name is written.
	if(id != null) {
	  out.write(id);
	  out.write(".");
	}
        out.write(inv.name());
        out.write(CloseMethodNameTag);
        // A null or empty argument array leaves out the params element entirely.
        if(args != null && args.length > 0) {
	  int num = args.length;
	  int i;

          out.write(OpenParamsTag);
          for(i = 0; i < num; ++i) {
            Object arg = args[i];
  
            // a null argument keeps its place as an empty value, as in an array
            out.write(OpenParamTag);
            out.write(OpenValueTag);
            // id is passed to nested encodes, so an invocation inside an argument gets the same
            // prefix.
            if(arg != null)
              SZRPCEncoder.encode(arg, out, id);
            out.write(CloseValueTag);
            out.write(CloseParamTag);
          }
          out.write(CloseParamsTag);
        }
        out.write(CloseMethodCallTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.SZInvocationEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.SZInvocationEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // SZInvocationEncoder

/**
 * Turns a Throwable into a fault element whose value is a struct with faultCode and faultString
 * members. The struct is written through the normal Map path.
 */
private final static
class ThrowableEncoder extends SZRPCEncoder {
/**
 * Added to positive class hash codes and subtracted from negative ones, moving every fault code at
 * least this far from zero.
 */
private static final int    LowerCodeOffset = 32769;
private static final int    UpperCodeOffset = 32001;
private static final Class  ObjectType = Throwable.class;
private static final String RPCType = "fault";
private static final String OpenFaultTag = "<fault>";
private static final String CloseFaultTag = "</fault>";
private static final String OpenValueTag = "<value>";
private static final String CloseValueTag = "</value>";
private static final String FaultCodeKey = "faultCode";
private static final String FaultStringKey = "faultString";

protected 
ThrowableEncoder() {
  return;
}

/**
 * Derives the fault code from the hash code of the object's class. Hash 100 gives 32869, and hash
 * -100 gives -32869. Class does not override hashCode, so the code for a given class can differ
 * between JVM runs. The arithmetic is on int, so a hash within 32769 of Integer.MAX_VALUE wraps
 * around to a negative value.
 */
private Number
codeForObject(Object object) {
    if(object != null) {
      int classHash = object.getClass().hashCode();
  
      if(classHash < 0)
        classHash -= ThrowableEncoder.LowerCodeOffset;
      else
        classHash += ThrowableEncoder.LowerCodeOffset;
  
      return new Integer(classHash);
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.ThrowableEncoder.codeForObject: null object.");
    }

}

protected void 
encodeObject(Object object, PrintWriter out, String id) {
    if(object != null) {
      if(out != null) {
        Map          map = new HashMap();
        StringBuffer buffer = new StringBuffer();
  
        // A HashMap is used, so whether faultCode or faultString is written first is not fixed.
        map.put(ThrowableEncoder.FaultCodeKey, codeForObject(object));
        buffer.append(SZRuntime.unqualifiedClassNameForObject(object));
        buffer.append(": ");
        // The fault string is the result of SZRuntime.unqualifiedClassNameForObject, then ": ",
        // then the message. A null message appends the text "null".
        buffer.append(((Throwable)object).getMessage());
        map.put(ThrowableEncoder.FaultStringKey, buffer.toString());
        out.write(OpenFaultTag);
        out.write(OpenValueTag);
        // Goes through encode, so MapEncoder writes the struct, the Integer code becomes an int,
        // and the text becomes an escaped string.
        SZRPCEncoder.encode(map, out, id);
        out.write(CloseValueTag);
        out.write(CloseFaultTag);
      } else {
        throw new IllegalArgumentException("SZRPCEncoder.ThrowableEncoder.encodeObject: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZRPCEncoder.ThrowableEncoder.encodeObject: null object.");
    }

}

protected Class 
objectType() {
  return ObjectType;
}

protected String
rpcType() {
  return RPCType;
}

} // ThrowableEncoder

/**
 * Catch-all encoder that accepts any reference class and writes its toString as an escaped string
 * element.
 */
private final static
class ObjectEncoder extends SZRPCEncoder {
private static final Class  ObjectType = Object.class;

protected 
ObjectEncoder() {
  return;
}

protected void 
encodeObject(Object object, PrintWriter out, String id) {
    if(object != null) {
      if(out != null) {
        // Fallback for types no other encoder handles: encode as a string.
        SZLog.debug(new StringBuffer("Using default encoder for object of type '").append(SZRuntime.classForObject(object)).append("'!").toString());
        // Delegates to the shared StringEncoder instance so the fallback text gets the same XML
        // escaping as real strings.
        SZRPCEncoder.stringEncoder().encodeObject(object.toString(), out, id);
      } else
        throw new IllegalArgumentException("SZRPCEncoder.ObjectEncoder.encodeObject: null writer.");
    } else
      throw new IllegalArgumentException("SZRPCEncoder.ObjectEncoder.encodeObject: null object.");

}

protected Class 
objectType() {
  return ObjectType;
}

/**
 * Returns null, which makes typeForObject, and so signatureForMethod, treat types that only this
 * encoder matches as having no XML-RPC type.
 */
protected String
rpcType() {
  return null;
}

} // ObjectEncoder

}
