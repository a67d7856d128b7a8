package com.ge.dspmicro.sts.impl.saml;

import com.ge.dspmicro.sts.impl.STSResources;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.BasicSecurityConfiguration;

/**
 * Used to create SAML Assertions.
 * 
 * Works by using the Builder pattern; issuer, name ID and conditions are required.
 * 
 * If you call any mutator functions more than once before calling build, then you will overwrite your old data.
 * 
 */
public class SAMLAssertionBuilder {
    /**
     * Created once per class load, so bundle lookup happens only on first use of the builder.
     */
    private static final STSResources _resources = STSResources.getInstance();
    private static XMLObjectBuilderFactory xmlBuilderFactory;
    private boolean built = false;

    // Required Fields
    private Issuer issuer;
    private NameID nameId;
    private Conditions conditions;
    private Assertion assertion;

    public SAMLAssertionBuilder() throws ConfigurationException {
        // OpenSAML bootstrap and the global SHA-256 signature defaults run only once per class
        // load, shared by every builder; the check is not synchronized.
        if (xmlBuilderFactory == null) {
            DefaultBootstrap.bootstrap();
            // For sha256, we must change some default security settings
            BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
            // Switches reference digests and RSA signatures to SHA-256 for all signing done
            // through the global configuration.
            config.setSignatureReferenceDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
            config.registerSignatureAlgorithmURI("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            Configuration.setGlobalSecurityConfiguration(config);
            xmlBuilderFactory = Configuration.getBuilderFactory();
        }
    }

    /**
     * Sets the name of the issuer of the assertion.
     */
    public void setIssuer(String issuer) {
        SAMLObjectBuilder<?> nameIdBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
        // Any setter clears built, so getAssertion fails until build is called again.
        built = false;
        this.issuer = (Issuer) nameIdBuilder.buildObject();
        this.issuer.setValue(issuer);
    }

    /**
     * Sets the user's name.
     */
    public void setNameID(String nameId) {
        SAMLObjectBuilder<?> nameIdBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
        built = false;
        this.nameId = (NameID) nameIdBuilder.buildObject();
        this.nameId.setValue(nameId);
        // Unspecified format: the value is the login username as given.
        this.nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    }

    /**
     * Sets the validity period of the assertion.
     */
    public void setConditions(DateTime notBefore, DateTime notOnOrAfter) {
        SAMLObjectBuilder<?> subjectConfirmationBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
        built = false;
        this.conditions = (Conditions) subjectConfirmationBuilder.buildObject();
        this.conditions.setNotBefore(notBefore);
        this.conditions.setNotOnOrAfter(notOnOrAfter);
    }

    /**
     * Assembles all of the pieces you've put together. Also adds some default stuff which everyone uses: - version (2.0)
     * - IssueInstant (right now) - Random ID
     */
    public void build() {
        SAMLObjectBuilder<?> assertionBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
        assertion = (Assertion) assertionBuilder.buildObject();

        /**
         * ISSUER
         */
        if (this.issuer == null) {
            throw new IllegalStateException(_resources.getString("SAMLAssertionBuilder.state", "Issuer"));
        }
        assertion.setIssuer(this.issuer);

        if (this.conditions == null) {
            throw new IllegalStateException(_resources.getString("SAMLAssertionBuilder.state", "Conditions"));
        }
        /**
         * SUBJECT
         */
        assertion.setSubject(createSubject());

        /**
         * CONDITIONS
         */
        assertion.setConditions(conditions);

        /**
         * COMMON STUFF
         */
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(new DateTime());
        // The "id" prefix keeps the ID from starting with a digit, since XML IDs must begin with a
        // letter or underscore.
        assertion.setID("id" + UUID.randomUUID());

        built = true;
    }

    /**
     * Returns the built SAML assertion
     */
    public Assertion getAssertion() {
        // Throws until build completes after the latest setter call.
        if (built)
            return assertion;
        throw new IllegalStateException(_resources.getString("SAMLAssertionBuilder.state_notset"));
    }

    /**
     * The SAML assertion subject
     */
    private Subject createSubject() {
        SAMLObjectBuilder<?> subjectBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
        Subject subject = (Subject) subjectBuilder.buildObject();
        if (this.nameId == null) {
            throw new IllegalStateException(_resources.getString("SAMLAssertionBuilder.state", "NameID"));
        }

        /**
         * The NameID element
         */
        if (nameId != null)
            subject.setNameID(nameId);

        /**
         * The SubjectConfirmation element, always set to bearer
         */
        subject.getSubjectConfirmations().add(createBearerSubjectConfirmation());

        return subject;
    }

    /**
     * The bearer subject confirmation
     */
    private SubjectConfirmation createBearerSubjectConfirmation() {
        SAMLObjectBuilder<?> subjectConfirmationBuilder = (SAMLObjectBuilder<?>) xmlBuilderFactory
                .getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        SubjectConfirmation subjectConfirmation = (SubjectConfirmation) subjectConfirmationBuilder.buildObject();
        subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

        return subjectConfirmation;
    }
}
