/*
 * Exposes the user admin database as a backup provider with data version "1". With security
 * active, both operations go through PA, which is built around this object; otherwise backup0 and
 * restore0 act on the database directly.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;

import java.io.InputStream;
import java.io.OutputStream;

public class BackupProviderImpl implements BackupProvider
{
	static final String version = "1";

	UserAdminImpl ua;

	PA pa = new PA(this);

	BackupProviderImpl(UserAdminImpl ua){
		this.ua = ua;
	}
	
	public void backup(OutputStream out) throws Exception
	{
		if(Activator.security){
			pa.backup(out);
		} else {
			backup0(out);
		}
	}
	
	void backup0(OutputStream out) throws Exception
	{
		DB db = ua.getDB();
		if( db != null )
			db.backup(out);
	}

	public String getDataVersion()
	{
		return  version;
	}

	public boolean restore(InputStream in, String dataVersion) throws Exception
	{
		return Activator.security ? pa.restore(in, dataVersion) : restore0(in, dataVersion);
	}
	
	boolean restore0(InputStream in, String dataVersion) throws Exception
	{
		// A version mismatch returns false without touching the database; a null DB still returns
		// true.
		if( !dataVersion.equals(version) )
			return  false;

		DB db = ua.getDB();
		if( db != null ){
			db.restore(in);
			// The roles are reloaded from the restored database, then the "user.anyone" role is
			// put back.
			ua.load();
			ua.roles.put("user.anyone", 
					new RoleImpl("user.anyone", 0, ua));
		}
		return  true;
	}
}
