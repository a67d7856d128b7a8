/*
 * Issues unsigned JWT access tokens that carry the caller's properties, the current user's name
 * and the gateway's serial number. On activation the component reads the gateway id once from a
 * file and keeps it in a field. Every later create call reuses that value. Each create call asks
 * the injected user admin service for the current user before building and encoding the token.
 */
package com.hg.osgi.fwk.cloud.accesstoken.impl;

import com.hg.osgi.fwk.cloud.accesstoken.AccessTokenAdmin;
import com.hg.osgi.fwk.cloud.accesstoken.Token;
import com.hg.osgi.fwk.cloud.accesstoken.exceptions.AccessTokenException;
import com.hg.osgi.fwk.cloud.accesstoken.utils.UnsignedJWTTokenHelper;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	    name="AccessTokenAdminImpl",
	    service=AccessTokenAdmin.class,
	    immediate=true)
public class AccessTokenAdminImpl implements AccessTokenAdmin {
	
	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected static final String GWID_PATH_PROP = "welvera.gateway.id";
	protected static final String GWID_PATH_DEFAULT = "/proc/HBox-SerialNumber";
	
	UserAdminExt userAdminExt;
	
	// Gateway serial number read from the gateway id file
	private String gatewayId = null;
	
	@Activate
	public void activated(BundleContext bundleContext){
		// The framework property lets a deployment choose the id file. If it is null or empty, the
		// default path is used instead.
		String gwidPath = bundleContext.getProperty(GWID_PATH_PROP);
		if(gwidPath == null || gwidPath.isEmpty()){
			gwidPath = GWID_PATH_DEFAULT;
		}
		readGatewayId(gwidPath);
	}

	@Override
	public String create(Map<String, String> properties) throws AccessTokenException {
		String res=null;
		
		// This failure is the unchecked InvalidParameterException, not the declared
		// AccessTokenException, so callers catching only the latter will not see it.
		if(properties ==null || properties.size() == 0 || !properties.containsKey("deviceId")) {
			throw new InvalidParameterException("AccessTokenAdmin properties cannot be null, empty or without deviceId");
		}
		
		IdentityExt identity = userAdminExt.getCurrentUser();
		if(identity != null) {
			// Writes straight into the caller's map, replacing any existing userId or gatewayId
			// entries. gatewayId is put as null if the file could not be read at activation.
			properties.put("userId", identity.getName());
			properties.put("gatewayId", gatewayId);
			Token token=new Token(properties);
			res=UnsignedJWTTokenHelper.generate(token);
		}else {
			logger.error("The current user is null!.");
			throw new AccessTokenException("The current user is null!.");
		}

		return res;
	}
	
	/**
	 * Declarative Services binds this mandatory reference before calling activated.
	 */
	@Reference
	protected void setUserAdminExt(UserAdminExt userAdminExt) {
		this.userAdminExt = userAdminExt;
	}

	private void readGatewayId(String filePath) {
		List<String> lines;
		
		if(filePath==null || filePath.isEmpty()) {
			logger.error("AccessTokenAdmin the gatewayId file path cannot be null or empty");
			return;
		}
		
		final Path fileP = Paths.get(filePath);
		
		if(!Files.exists(fileP)) {
			logger.error("AccessTokenAdmin the gatewayId file does not exists: {}.", filePath);
			return;
		}
		
		try {
			lines = Files.readAllLines(fileP);
			// A file containing "ABC\n" reads as one line, "ABC", which becomes the id. An empty
			// file or a file with two lines leaves gatewayId null.
			if(lines.size() == 1) {
				gatewayId = lines.get(0);
				logger.debug("The gatewayId is:{}.", gatewayId);
			}else {
				logger.error("AccessTokenAdmin the number of lines in the gatewayid file is not equal to 1.");
			}
		} catch (IOException e) {
			logger.error("AccessTokenAdmin an error occured while trying to read gatewayid file: " + filePath, e);
		}

	}

}
