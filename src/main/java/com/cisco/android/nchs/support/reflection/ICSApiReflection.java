/*
 * Reaches platform members by name through reflection and turns every failure into a null or -1
 * instead of an exception. Two helpers do all the lookups. One finds a public method by class
 * name, method name and parameter types, then invokes it. The other reads a public field. Both log
 * and return null on any exception. The nested reflectors build on them: one reads
 * FileDescriptor's integer, one calls ParcelFileDescriptor's dup, getFd and detachFd, and one
 * opens an IPv4 socket through the libcore os object. Nothing is shared beyond constant names and
 * parameter-type arrays.
 */
package com.cisco.android.nchs.support.reflection;

import android.os.ParcelFileDescriptor;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/* A centralized place for using reflection to reach
 * platform APIs that are not directly available.
 *
 */
public class ICSApiReflection 
{ 
	private static final String ENTITY_NAME = "ICSReflection";
	
	// method call with no arguments
	private static Object reflectAndCallMethod(String className, String methodName, Class[] params, Object receiver)
	{
		// Passing an empty argument array means invoke only succeeds when params describes a
		// zero-parameter method.
		return reflectAndCallMethod(className, methodName, params, receiver, new Object[]{});
	}
	
	// method call with arguments
	private static Object reflectAndCallMethod(String className, String methodName, Class[] params, Object receiver, Object[] args)
	{
		Object o = null;
		
		try
		{
			Method m;
			// getMethod only finds public methods, including inherited ones, and a null receiver
			// works only for static methods.
			Class c = Class.forName(className);
			m = c.getMethod(methodName,  params);
			// Primitive return values come back boxed, for example an int as an Integer, which is
			// why callers cast the result to Integer.
			o = m.invoke(receiver, args);
		}
		catch (Exception e) // we can suppress the exceptions for now, since it's the responsibility of the calling func to interpret the result
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"could not reflect and call method:" + className + " " + methodName);
		}
		
		// A null result can mean a failed lookup, a failed call, a void method or a method that
		// returned null, and callers cannot tell these apart.
		return o;
	}
	
	// data member accessor 
	public static Object reflectAndGetDataMember(String className, String memberName, Object receiver)
	{
		Object o = null;
		
		try
		{
			Field f;
			Class c = Class.forName(className);
			f = c.getField(memberName);
			// Field.get boxes primitive fields, and the receiver is null when the field is static.
			o = f.get(receiver);
		}
		catch (Exception e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"could not reflect and getField:" + className + " " + memberName, e);
		}
		 
		return o;
	}
	
	public static class FileDescriptorReflector
	{
		private static final String METHOD_NAME_GET_INT = "getInt$";
		private static final Class[] PARAMS_GET_INT = new Class[]{};
		
		public static int getInt(FileDescriptor fd)
		{
			// Stays -1 when the lookup or the call fails.
			int fdInt = -1;
			
			// Invokes the no-argument method named getInt$ on the given FileDescriptor instance.
			Integer i = (Integer)reflectAndCallMethod(java.io.FileDescriptor.class.getName(), 
					METHOD_NAME_GET_INT, 
					PARAMS_GET_INT, 
					fd);
			
			if (i == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"reflection failed (null object returned)");
			}
			else
			{
				fdInt = i;
			}
			
			return fdInt;
		}
	}
	
	public static class ParcelFileDescriptorReflector
	{
		public static final int INVALID_FD = -1;
		
		private static final String METHOD_NAME_DUP = "dup";
		private static final Class[] PARAMS_DUP = new Class[]
		{ 
			FileDescriptor.class
		};
		
		private static final String METHOD_NAME_GETFD = "getFd";
		private static final Class[] PARAMS_GETFD = new Class[]{};
		
		private static final String METHOD_NAME_DETACHFD = "detachFd";
		private static final Class[] PARAMS_DETACHFD = new Class[]{};
		
		
		public static ParcelFileDescriptor dupFD (FileDescriptor fd)
		{
			ParcelFileDescriptor pfd = null;
			
			// The null receiver makes this a static call of dup(FileDescriptor), and pfd stays
			// null on any failure.
			pfd = (ParcelFileDescriptor)reflectAndCallMethod(ParcelFileDescriptor.class.getName(), 
					METHOD_NAME_DUP, 
					PARAMS_DUP, 
					null, 
					new Object[]{fd});

			if (pfd == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"reflection failed (null object returned)");
			}
			
			return pfd;
		}
		
		public static int getFD(ParcelFileDescriptor pfd)
		{
			// INVALID_FD is returned unchanged if getFd cannot be reached or returns null.
			int fdInt = INVALID_FD;
			
			Integer i = (Integer)reflectAndCallMethod(ParcelFileDescriptor.class.getName(), 
					METHOD_NAME_GETFD, 
					PARAMS_GETFD, 
					pfd);
			
			if (i == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"reflection failed (null object returned)");
			}
			else
			{
				fdInt = i;
			}
			
			return fdInt;
		}
		

		public static int detachFD(ParcelFileDescriptor pfd)
		{
			int fdInt = INVALID_FD;
			
			// Same pattern as getFD but calls detachFd, and it also yields INVALID_FD on failure.
			Integer i = (Integer)reflectAndCallMethod(ParcelFileDescriptor.class.getName(), 
					METHOD_NAME_DETACHFD, 
					PARAMS_DETACHFD,
					pfd);
			
			if (i == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"reflection failed (null object returned)");
			}
			else
			{
				fdInt = i;
			}
			
			return fdInt;
		}
		}

	public static class LibCoreReflector
	{
		private static final String LIBCORE_CLASS_NAME = "libcore.io.Libcore";
		
		private static final String OS_MEMBER_NAME = "os";
		private static final String OS_CONSTANTS_CLASS_NAME = "libcore.io.OsConstants";
		
		private static final String AF_INET_MEMBER_NAME = "AF_INET";
		private static final String SOCK_STREAM_MEMBER_NAME = "SOCK_STREAM";
		private static final String SOCK_DGRAM_MEMBER_NAME = "SOCK_DGRAM";
		
		private static final String METHOD_NAME_SOCKET = "socket";

		private static final Class[] PARAMS_SOCKET = new Class[]{
			int.class,
			int.class,
			int.class
		};
		
		/**
		 * Runs three lookups in turn: the os object, AF_INET, then the socket type. Each must
		 * succeed before the next runs; the first failure is logged and the method returns null.
		 * streaming true picks SOCK_STREAM and false picks SOCK_DGRAM.
		 */
		public static FileDescriptor socket(boolean streaming)
		{
			FileDescriptor fileDescriptor = null;
			
			Object osObj = null;
			Object sock_stream = null;
			Object af_inet = null;
	
			String type = streaming ? SOCK_STREAM_MEMBER_NAME :  SOCK_DGRAM_MEMBER_NAME;
			
			// os is read as a static field, hence the null receiver.
			osObj = reflectAndGetDataMember(LIBCORE_CLASS_NAME, OS_MEMBER_NAME, null);
			if (osObj == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "osObj returned null");
			}
			else
			{
				af_inet = reflectAndGetDataMember(OS_CONSTANTS_CLASS_NAME, AF_INET_MEMBER_NAME, null);
				if (af_inet == null)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "af_inet returned null");
				}
				else
				{
					sock_stream = reflectAndGetDataMember(OS_CONSTANTS_CLASS_NAME, type, null);
					if (sock_stream == null)
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "sock_stream returned null");
					}
					else
					{
						// The method is looked up on the runtime class of the os object, so
						// getMethod finds that implementation's public socket(int,int,int). The
						// protocol 0 lets the system pick the default for the family and type.
						fileDescriptor = (FileDescriptor)reflectAndCallMethod(osObj.getClass().getName(), 
								METHOD_NAME_SOCKET,
								PARAMS_SOCKET,
								osObj,
								new Object[]{(Integer)af_inet, (Integer)sock_stream, (Integer)0});
					}
				}
			}

			return fileDescriptor;
		}
	
	}
}
