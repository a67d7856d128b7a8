package com.zalnoren.mbs.impl.services.useradmin;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/**
* Makes decisions about access rights. 
*/
class AuthorizationImpl implements Authorization
{
	private UserImpl user;
	UserAdminImpl ua;
	boolean valid = true;

	/**
	* Creates an Authorization for the given User in the given UserAdmin
	* @param user The User to which this Authorization belongs. null if anonymous.
	* @param ua The UserAdmin in which this Authorization was created
	* 
	* @exception 	IllegalArgumentException If the specified user is not created
	* 		in the specified UserAdmin.
	*/
	AuthorizationImpl(User user, UserAdminImpl ua)
	{
		if( user != null ){
			if(((UserImpl)user).ua != ua)
				throw  new  IllegalArgumentException("the user must be created from the same UserAdmin");
			this.user = (UserImpl)user;
		}
		this.ua = ua;
	}

	/** 
	* Returns the name of the user associated with this Authorization. If the user is anonymous 
	* then this method returns null.
	* @return the name of the user
	*/	
	public String getName()
	{
		ua.hasValid();
		return  user == null ? null : user.getName();
	}

	/** 
	* Returns the role names encapsulated by this Authorization.  
	* @return a list of the role names encapsulated by this Authorization
	*/	
	public String[] getRoles()
	{
		ua.hasValid();
		if (!valid) return null;

		Role[] roles = null;
		try {
			roles = ua.getRoles(null);
		} catch (InvalidSyntaxException e) {
			return null;
		}

		String[] rr = null;
		int j = 0;

		for (int i = 0; i < roles.length; i++) {
			// Matching roles are packed into the front of the same array, so j never passes i.
			if( roles[i] instanceof GroupImpl && ((GroupImpl)roles[i]).isMember(user == null ? ua.getAnonymousUser() : user) ){
				roles[j] = roles[i];
				j++;
			}
			// A user role appears only when it is the authorized user itself.
			if( roles[i] instanceof UserImpl  && roles[i].equals(user) ){
				roles[j] = roles[i];
				j++;
			}
		}

		// Returns null, not an empty array, when no role matches.
		if( j > 0 ){
			rr = new  String[j];
			for( int i = 0; i < j; i++)
				rr[i] = roles[i].getName();
		}
		return  rr;
	}

	/** 
	* Checks if this Authorization implies the specified role.
	* 
	* @param name the role name to be checked
	* @return true if this Authorization implies the specified role
	*/	
	public boolean hasRole(String name)
	{
		ua.hasValid();
		if (!valid) return false;

		// "user.anyone" always holds, "anonymous" only for the anonymous authorization, and the
		// user's own name for that user.
		if( name.equals("user.anyone") ||
			user == null && name.equals("anonymous") ||
			user != null && name.equals(getName()) )
			return true;

		Role role = ua.getRole(name);
		if( role != null ){
			// Only groups are checked for membership; a user role other than the own name gives
			// false.
			if( role instanceof GroupImpl )
				return ((GroupImpl)role).isMember( user == null ? ua.getAnonymousUser() : user );
		}

		return false;
	}
}
