/*
 * Routes mapping source and source-control operations through SecurityImpl.privileged, passing
 * this object as the dispatcher along with the core's pool manager and the arguments.
 * dispatchPrivilegedThrowable decodes the integer type code and calls the matching Secure method
 * on the first argument, casting the second to a String name.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

public class DASpiMappingSecurityImpl implements PrivilegedDispatcherThrowable
{
	// type to identify the privileged action for MappingSource (MS)
	public static final int				MS_TARGET_PROPERTY_CHANGED				= 1;
	public static final int				MS_TARGET_PROPERTY_EXCEPTION_OCCURRED	= 2;
	
	// type to identify the privileged action for MappingSourceControl (MSC)
	public static final int				MSC_SET_PROPERTY						= 101;
	public static final int				MSC_GET_PROPERTY						= 102;
	public static final int				MSC_INVOKE_OPERATION					= 103;
	
	// DA pool manager. It is used to obtain entities from pools.
	private CorePoolManager				poolManager;

	public DASpiMappingSecurityImpl(DACore da)
	{
		this.poolManager = da.getPoolManager();
	}

	/**
	 * Only two values are passed on here; every case in the dispatch switch except
	 * MSC_GET_PROPERTY reads getArgument3, so those codes take their third value only through the
	 * four-argument overload.
	 */
	public Object privileged(int type, Object arg1, Object arg2)
	{
		return SecurityImpl.privileged(type, this, this.poolManager, arg1, arg2);
	}

	public Object privileged(int type, Object arg1, Object arg2, Object arg3)
	{
		return SecurityImpl.privileged(type, this, this.poolManager, arg1,
				arg2, arg3);
	}

	@Override
	public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args) throws Throwable
	{
		// Codes 1 and 2 expect a MappingSourceImpl and codes 101 to 103 a MappingSourceControl as
		// the first argument; the casts below fail if code and object type do not agree.
		switch (type)
		{
			case MS_TARGET_PROPERTY_CHANGED:
			{
				((MappingSourceImpl)args.getArgument1()).targetPropertyChangedSecure(
						(String) args.getArgument2(), args.getArgument3());
				// The two MappingSourceImpl notifications produce no value, so they break out to
				// the final null.
				break;
			}
			case MS_TARGET_PROPERTY_EXCEPTION_OCCURRED:
			{
				((MappingSourceImpl)args.getArgument1()).targetPropertyExceptionOccurredSecure(
						(String) args.getArgument2(), (Throwable) args.getArgument3());
				break;
			}
			case MSC_SET_PROPERTY:
			{
				((MappingSourceControl)args.getArgument1()).setPropertySecure(
						(String) args.getArgument2(), args.getArgument3());
				break;
			}
			case MSC_GET_PROPERTY:
			{
				return ((MappingSourceControl)args.getArgument1()).getPropertySecure(
						(String) args.getArgument2());
			}
			case MSC_INVOKE_OPERATION:
			{
				return ((MappingSourceControl)args.getArgument1()).invokeOperationSecure(
						(String) args.getArgument2(), (Object[]) args.getArgument3());
			}
		}
		// Unknown type codes also end here, returning null without any call.
		return null;
	}
}
