/*
 * Serves an OAuth-style password grant at POST /sts/auth as an OSGi component that cannot start
 * without configuration. auth decodes the Base64 password, checks it through the login service and
 * builds a SAML assertion with the configured issuer and lifetime. It signs the assertion, then
 * marshals, raw-deflates and Base64-encodes it into a bearer token returned as JSON. Configuration
 * is read on activate and reread on modified. The signer, login and security utility services
 * arrive through the reference setters and must be bound before activate and auth run. Any failure
 * becomes a 400 response whose OAuthError carries the exception message.
 */
package com.ge.dspmicro.sts.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.saml.api.ISAMLSigner;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.sts.api.ISTS;
import com.ge.dspmicro.sts.impl.saml.SAMLAssertionBuilder;
import com.ge.dspmicro.sts.impl.saml.SamlBearerAccessToken;
import com.ge.dspmicro.sts.impl.saml.ZLibUtil;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.cxf.rs.security.oauth2.common.OAuthError;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.impl.AssertionMarshaller;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Component(name = STSServiceImpl.SERVICE_PID, immediate = true, enabled = true, configurationPolicy = ConfigurationPolicy.require, designate = STSServiceImpl.Config.class)
@Path(ISTS.PATH)
public class STSServiceImpl implements ISTS {
    /**
     * Serves as the component name and as the prefix of both configuration property ids.
     */
    public static final String SERVICE_PID = "com.ge.dspmicro.sts";

    private static final String TTL_CONFIG = SERVICE_PID + ".tokenTTL";
    private static final String ISSUER_CONFIG = SERVICE_PID + ".issuer";

    private static Logger _logger = LoggerFactory.getLogger(STSServiceImpl.class);
    private ISAMLSigner signer;
    private SimpleLogin loginService;
    /**
     * Replaced as a whole on modified, so each request reads issuer and TTL from the snapshot
     * current at that moment.
     */
    private Config config;
    private ISecurityUtils secUtils;

    @Meta.OCD(name = "%component.name")
    interface Config {
        @Meta.AD(name = "%issuer.name", description = "%issuer.description", id = ISSUER_CONFIG, required = true, deflt = "dspmicro")
        String issuer();

        /**
         * Seconds, used both as the assertion validity window and as the token expiresIn; the
         * minimum is 1 and the default 300.
         */
        @Meta.AD(name = "%ttl.name", description = "%ttl.description", id = TTL_CONFIG, required = true, min = "1", deflt = "300", type = Meta.Type.Integer)
        int tokenTTL();
    }

    @Activate
    public void activate(ComponentContext ctx) {
        // Ties the configuration PID to this bundle's location before the properties are read;
        // secUtils must already be injected at this point.
        secUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        config = (Config) MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
    }

    @POST
    @Path("/auth")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response auth(@FormParam("grant_type") String grantType,
            @FormParam("username") String username,
            @FormParam("password") String password64,
            @FormParam("refresh_token") String refreshToken) {
        try {
            // Any grant other than password fails with the message invalid_grant, which the catch
            // below turns into the OAuth error code.
            if (!grantType.equals("password"))
                throw new STSException("invalid_grant");
            // The password form field arrives Base64-encoded; the decoded bytes become a String in
            // the platform default charset.
            String password = new String(Base64.decodeBase64(password64));
            // Issuance depends on login throwing to reject credentials; a normal return lets the
            // token be built. Signing must come before getBearerToken so that the signature is
            // part of the marshalled XML.
            loginService.login(username, password);
            Assertion assertion = buildAssertion(username);
            signer.sign(assertion);
            ServerAccessToken token = getBearerToken(assertion);
            return getResponse(Response.Status.OK, token).build();
        } catch (Exception ee) {
            // Stack traces go only to debug logging; the client sees just the exception message.
            if (_logger.isDebugEnabled())
                _logger.debug("Login error", ee);
            return getResponse(Response.Status.BAD_REQUEST, new OAuthError(ee.getMessage())).build();
        }
    }

    /**
     * Protected so that subclasses can change how the status and entity are wrapped.
     */
    protected Response.ResponseBuilder getResponse(Response.Status status, Object entity) {
        return Response.status(status).entity(entity);
    }

    private Assertion buildAssertion(String user) throws ConfigurationException {
        SAMLAssertionBuilder assertionBuilder = new SAMLAssertionBuilder();

        assertionBuilder.setIssuer(config.issuer());
        assertionBuilder.setNameID(user);

        // set validity of the assertion
        DateTime now = new DateTime();
        // With the default TTL of 300, the assertion is valid from now until 300 seconds later,
        // with that end instant excluded.
        assertionBuilder.setConditions(now, now.plusSeconds(config.tokenTTL()));

        // build it
        assertionBuilder.build();

        return assertionBuilder.getAssertion();
    }

    private ServerAccessToken getBearerToken(Assertion assertion) throws MarshallingException {
        // Get XML Assertion
        AssertionMarshaller marshaller = new AssertionMarshaller();
        // Marshalling happens after signing, so the XML string includes the signature element.
        Element plaintextElement = marshaller.marshall(assertion);
        String originalAssertionString = XMLHelper.nodeToString(plaintextElement);

        // Compress Assertion
        byte[] assertionCompressed = ZLibUtil.compress(originalAssertionString.getBytes());

        // Base64 Encode
        byte[] b64EncodedToken = Base64.encodeBase64(assertionCompressed);
        // Raw deflate followed by Base64 is the format that ZLibUtil.decompress can reverse after
        // Base64 decoding.
        String encodedToken = new String(b64EncodedToken);

        // Create bearer token & Return
        SamlBearerAccessToken token = new SamlBearerAccessToken(null, encodedToken, config.tokenTTL());
        // The assertion's random ID becomes the token key id, which links the token to the
        // assertion it carries.
        token.setTokenKeyId(assertion.getID());
        return token;
    }
    
    @Modified
    public void modified(ComponentContext ctx) {
        // Only the configuration is reread; tokens already issued keep the TTL they were issued
        // with.
        config = (Config) MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
    }

    @Reference
    public void setSamlSigner(ISAMLSigner signer) {
        this.signer = signer;
    }

    /**
     * Clears the reference when the service goes away; auth would then fail with an exception and
     * return 400.
     */
    public void unsetSamlSigner(ISAMLSigner signerService) {
        signer = null;
    }

    @Reference
    public void setSimpleLogin(SimpleLogin simpleLogin) {
        this.loginService = simpleLogin;
    }

    public void unsetSimpleLogin(SimpleLogin simpleLogin) {
        this.loginService = null;
    }
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.secUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        secUtils = null;
    }
}
