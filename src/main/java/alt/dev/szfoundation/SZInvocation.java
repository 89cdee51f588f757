/*
 * Names a public method and an argument list, then finds and calls a matching method on any target
 * through reflection. A match needs the same name and argument count, and each parameter type must
 * accept its argument, with primitive parameters compared through their wrapper classes. If the
 * target's class has no match, the lookup retries with its superclass. The argument types are
 * cached lazily and are not serialized, so they are rebuilt after readExternal. Helper methods
 * wrap the lookup and the call so that failures are logged and give false or null.
 */
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final public class SZInvocation implements Comparable, Externalizable
{
private static final Class[] Primitives = { Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE };
private static final Object[] Values = { Boolean.FALSE, new Character( (char)0 ), new Byte( Byte.MIN_VALUE ), new Short( Short.MIN_VALUE ),
	 new Integer( Integer.MIN_VALUE ), new Long( Long.MIN_VALUE ), new Float( Float.MIN_VALUE ), new Double( Double.MIN_VALUE ) };
	 
private static final long serialVersionUID = -2091509482855613548L;
/**
 * Maps each class in Primitives to the Values entry at the same index, so both arrays must keep
 * the same length and order. Its values serve as default results, and their classes give the
 * wrapper type for a primitive parameter.
 */
private static final Map _primitiveValues = new HashMap();

private String _name = null;
private Object[] _arguments = null;
/**
 * Filled on first use by argumentTypes; toString, hashCode and method lookup all read it.
 */
private transient Class[] _argumentTypes = null;

static
	{
		for( int i = 0; i < Primitives.length; i++ )
			SZInvocation._primitiveValues.put( Primitives[i], Values[i] );
	}


public SZInvocation()
{
	super();
}


public SZInvocation( String name, Object[] arguments )
{
	this();
	this.setName( name );
	this.setArguments( arguments );
}


/**
 * Builds one class per argument, using the class of a plain Object for each null argument.
 */
private Class[] argumentTypes()
{
	if( _argumentTypes == null )
	{
		Object[] ivArguments = this.arguments();
		Collection temporaries = new ArrayList();
		
		for( Object argument : ivArguments )
		{
			// null arguments are typed as Object
			if( argument == null )
				argument = new Object();
			
			if( argument != null )
				temporaries.add( SZRuntime.classForObject( argument ) );
		}
		
		_argumentTypes = new Class[temporaries.size()];
		_argumentTypes = (Class[])temporaries.toArray( _argumentTypes );
	}
	
	return _argumentTypes;
}


public Object[] arguments()
{
	return _arguments;
}


/**
 * Orders by name and then by argument count only, so two invocations with the same name and count
 * compare as 0 even when their arguments differ.
 */
public int compareTo( Object object )
{
	if( object != null )
	{
		if( object instanceof SZInvocation )
		{
			SZInvocation otherInvocation = (SZInvocation)object;
			int comparison = this.name().compareTo( otherInvocation.name() );
			
			if( comparison != 0 )
				return comparison;
			else
			{
				int myCount = this.arguments().length;
				int otherCount = otherInvocation.arguments().length;
				
				if( myCount > otherCount )
					return 1;
				else if( myCount < otherCount )
					return -1;
				else
					return 0;
			}
		}
		else
			throw new IllegalArgumentException( new StringBuffer( "SZInvocation.compareTo: '" ).append( object.getClass().getName() )
				.append( "' not instance of '" ).append( SZInvocation.class.getName() ).append( "'." ).toString() );
	}
	else
		throw new IllegalArgumentException( "SZInvocation.compareTo: null object." );
}


/**
 * Gives the mapped value for a primitive return type, so int gives Integer.MIN_VALUE and boolean
 * gives false. Void.TYPE is not in the map, so void methods, reference return types and a null
 * method all give null.
 */
public static Object defaultValueForMethod( Method method )
{
	if( method != null )
	{
		Class returnType = method.getReturnType();
		
		if( returnType.isPrimitive() )
			return SZInvocation.primitiveValues().get( returnType );
	}
		
	return null;
}


public boolean equals( Object object )
{
	if( this == object )
		return true;
	else if( object instanceof SZInvocation )
	{
		SZInvocation invocation = (SZInvocation)object;
		
		if( this.name().equals( invocation.name() ) )
		{
			// Arguments are compared element by element with equals, and null entries match each
			// other.
			if( Arrays.equals( this.arguments(), invocation.arguments() ) )
				return true;
		}
		
		return false;
	}
	else
		return false;
}


public int hashCode()
{
	// Hashes the text from toString, which is built from the name and the argument types, so it
	// also fills the argument type cache.
	return this.toString().hashCode();
}


public Object invoke( Object target )
throws NoSuchMethodException, InvocationTargetException
{
	if( target != null )
	{
		Object result = null;
		Method method = this.methodForTarget( target );
		
		if( method != null )
		{
			try
			{
				result = method.invoke( target, this.arguments() );
			}
			catch( InvocationTargetException error )
			{
				// Keeps the exception thrown by the called method as the cause and adds the method
				// and class names to the message.
				throw new InvocationTargetException( error.getTargetException(),
					new StringBuffer( "SZInvocation.invoke: exception in method '" ).append( this.name() ).append( "' of class '" ).append( SZRuntime.classForObject( target ).getName() )
					.append( "': " ).append( error.getTargetException().getMessage() ).toString() );
			}
			catch( Exception error )
			{
				// Other failures of the reflective call, such as access or argument errors, are
				// wrapped in the same way.
				throw new InvocationTargetException( error,
					new StringBuffer( "SZInvocation.invoke: exception in method '" ).append( this.name() ).append( "' of class '" ).append( SZRuntime.classForObject( target ).getName() )
					.append( "'." ).toString() );
			}
			
			// A method whose result is null has it replaced by the default for its return type.
			if( result == null )
				result = SZInvocation.defaultValueForMethod( method );
			
			return result;
		}
		else
			throw new NoSuchMethodException( new StringBuffer( "SZInvocation.invoke: method '" ).append( this.name() ).append( "' not found in class '" )
				.append( SZRuntime.classForObject( target ).getName() ).append( "'." ).toString() );
	}
	else
		throw new IllegalArgumentException( "SZInvocation.invoke: null target." );
}


/**
 * Any failure, including a method that cannot be found, is logged and yields null, so callers
 * cannot tell it apart from a null result. A null argument array counts as no arguments.
 */
public static Object invokeTargetMethod( Object target, String method, Object[] arguments )
{
	if( target != null )
	{
		if( method != null )
		{
			SZInvocation invocation = new SZInvocation( method, arguments );
			
			try
			{
				return invocation.invoke( target );
			}
			catch( Exception error )
			{
				SZLog.debug( error );
			}
		}
		else
			throw new IllegalArgumentException( "SZInvocation.invokeTargetMethod: null name." );
	}
	else
		throw new IllegalArgumentException( "SZInvocation.invokeTargetMethod: null target." );
	
	return null;
}


/**
 * Takes the first public method in getMethods order that matches, and recurses with the superclass
 * when none matches. Exceptions during the search are logged, and the superclass is still tried.
 */
private Method methodForTarget( Object target )
{
	if( target != null )
	{
		Method[] methods = null;
		Method resultMethod = null;
		Class targetClass = SZRuntime.classForObject( target );
		
		try
		{
			methods = targetClass.getMethods();
			
			if( (methods != null) && (methods.length > 0) )
			{
				String ivMethodName = this.name();
				Class[] ivArgumentTypes = this.argumentTypes();
				int argumentCount = ivArgumentTypes.length;
				
				for( Method method : methods )
				{
					Class[] foundArgumentTypes = method.getParameterTypes();
					
					if( ivMethodName.equals( method.getName() ) && (argumentCount == foundArgumentTypes.length) )
					{
						boolean sameArguments = true;
						int countTypes = foundArgumentTypes.length;
						
						for( int i = 0; i < countTypes; i++ )
						{
							Class argumentType = ivArgumentTypes[i];
							Class checkArgument = foundArgumentTypes[i];
							// a primitive parameter takes its wrapper; null goes to any other parameter
							Object primitiveValue = SZInvocation.primitiveValues().get( checkArgument );
							
							// A primitive parameter is replaced by its wrapper class, taken from
							// the class of the mapped default value, so an int parameter is
							// checked against Integer.
							if( primitiveValue != null )
								checkArgument = primitiveValue.getClass();
							
							// A null argument fails only on a primitive parameter. A non-null
							// argument fails when its recorded type cannot be assigned to the
							// parameter type.
							if( (this.arguments()[i] == null) ? (primitiveValue != null) : (checkArgument.isAssignableFrom( argumentType ) == false) )
							{
								sameArguments = false;
								break;
							}
						}
						
						if( sameArguments == true )
						{
							resultMethod = method;
							// Marked accessible so that the invoke step can call it even when
							// reflective access checks would otherwise refuse it.
							resultMethod.setAccessible( true );
							break;
						}
					}
				}
			}
		}
		catch( Exception error )
		{
			SZLog.debug( new StringBuffer( "SZInvocation.methodForTarget: exception in class '" ).append( SZRuntime.classForObject( target ).getName() ).append( "': " ).append( error )
				.toString() );
		}
		
		if( resultMethod == null )
		{
			Class parent = targetClass.getSuperclass();
			
			if( parent != null )
				resultMethod = this.methodForTarget( parent );
		}
		
		return resultMethod;
	}
	else
		throw new IllegalArgumentException( "SZInvocation.methodForTarget: null target." );
}


public String name()
{
	return _name;
}


private static Map primitiveValues()
{
	return SZInvocation._primitiveValues;
}


public void readExternal( ObjectInput input )
throws IOException, ClassNotFoundException
{
	// Reads the name and then the arguments, the same order writeExternal writes them. A null name
	// makes setName throw.
	this.setName( (String)input.readObject() );
	this.setArguments( (Object[])input.readObject() );
}


/**
 * Runs the same lookup as invoke without calling the method.
 */
public boolean responds( Object target )
{
	if( target != null )
	{
		Method method = this.methodForTarget( target );
		
		if( method != null )
			return true;
		else
			return false;
	}
	else
		throw new IllegalArgumentException( "SZInvocation.responds: null target." );
}


private void setArguments( Object[] arguments )
{
	// Turns a null array into an empty one, so arguments().length and the reflective call need no
	// null check. Any other array is stored as given, not copied.
	if( arguments == null )
		_arguments = new Object[0];
	else
		_arguments = arguments;
}


private void setName( String name )
{
	if( name != null )
		_name = name;
	else
		throw new IllegalArgumentException( "SZInvocation.setName: null value." );
}


public static boolean targetRespondToMethod( Object target, String methodName, Object[] arguments )
{
	if( target != null )
	{
		if( methodName != null )
			return new SZInvocation( methodName, arguments ).responds( target );
		else
			throw new IllegalArgumentException( "SZInvocation.targetRespondToMethod: null name." );
	}
	else
		throw new IllegalArgumentException( "SZInvocation.targetRespondToMethod: null target." );
}


public String toString()
{
	// Builds the name, then the short type names separated by ", " in parentheses.
	StringBuffer buffer = new StringBuffer();
	Class[] ivArgumentTypes = this.argumentTypes();
	
	buffer.append( this.name() );
	buffer.append( "(" );
	
	if( (ivArgumentTypes != null) && (ivArgumentTypes.length > 0) )
	{
		int countTypes = ivArgumentTypes.length;
		
		for( int i = 0; i < countTypes; i++ )
		{
			Class argumentType = ivArgumentTypes[i];
			
			if( argumentType != null )
			{
				buffer.append( SZRuntime.unqualifiedClassNameForObject( argumentType ) );
				
				if( (i + 1) < countTypes )
					buffer.append( ", " );
			}
		}
	}
	
	buffer.append( ")" );
	
	return buffer.toString();
}


/**
 * Unlike invoke, a null target, a missing method or a failed call is logged and returns null
 * instead of throwing.
 */
public Object tryToInvoke( Object target )
{
	try
	{
		return this.invoke( target );
	}
	catch( Exception error )
	{
		SZLog.debug( error );
		return null;
	}
}


public void writeExternal( ObjectOutput output )
throws IOException
{
	output.writeObject( this.name() );
	// writeObject can only write an argument array whose elements are all serializable.
	output.writeObject( this.arguments() );
}

}
