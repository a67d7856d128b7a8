/*
 * Reacts to user-admin, front-switch and reinitialisation events and drives the gateway's side of
 * the handover with a remote account service. The handler is registered on activation and
 * doHandleEvent routes events by topic. Identity changes may reset the handover state, new
 * identities trigger an account-creation email, front-switch changes enable or disable
 * administrator accounts, and reinitialisation deletes users and resets state and country. Public
 * methods log in remotely and send gateway info, registration, prepare and finalize requests,
 * turning each IoTHubException into a HandoverException with a numeric sub-code. State and country
 * are read and written only through HandoverService.
 */
package com.hg.hagerpilot.handover.services.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.hg.hagerpilot.handover.enums.Country;
import com.hg.hagerpilot.handover.enums.HandoverExceptionCode;
import com.hg.hagerpilot.handover.enums.HandoverState;
import com.hg.hagerpilot.handover.exceptions.HandoverException;
import com.hg.hagerpilot.handover.services.HandoverManagerService;
import com.hg.hagerpilot.handover.services.HandoverService;
import com.hg.hagerpilot.myhager.data.AccountCreationEmailRequest;
import com.hg.hagerpilot.myhager.data.FinalizeHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.FinalizeHandoverObject;
import com.hg.hagerpilot.myhager.data.InfoIoTRequest;
import com.hg.hagerpilot.myhager.data.LoginRequest;
import com.hg.hagerpilot.myhager.data.LoginResponse;
import com.hg.hagerpilot.myhager.data.PrepareHandoverIoTRequest;
import com.hg.hagerpilot.myhager.data.PrepareHandoverObject;
import com.hg.hagerpilot.myhager.data.RegisterIoTRequest;
import com.hg.hagerpilot.myhager.exceptions.ExceptionCode;
import com.hg.hagerpilot.myhager.exceptions.IoTHubException;
import com.hg.hagerpilot.myhager.services.MyHagersService;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationService;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate so the event handler is registered at startup. It reacts to user changes, front-switch
 * changes and reinitialisation requests, and drives the MyWelvera handover calls.
 */
@Component(name = "HandoverManagerServiceImpl", immediate = true, service = HandoverManagerService.class)
public class HandoverManagerServiceImpl extends AbstractEventHandlerProxy implements HandoverManagerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HandoverManagerServiceImpl.class);


    /**
     * Holds the handover state and country; this class reads and writes them only through this
     * service.
     */
    private HandoverService handoverService;
    /**
     * Remote account service used for login, gateway info, registration, both handover steps and
     * account-creation emails.
     */
    private MyHagersService myWelveraService;
    private PlatformManager platformManager;
    private RemoteAccessConfigurationService remoteAccessConfigurationService;
    private UserAdminExt userAdminExtService;

    /**
     * Non-null while the event handler is registered; set in activate and cleared in deactivate.
     */
    private ServiceRegistration<?> eventRegistration;

    @Activate
    protected void activate(ComponentContext ctxt) {
        LOGGER.info("HandoverManagerService activating.");

        // The guard keeps a repeated activate on the same instance from registering the handler
        // twice.
        if (eventRegistration == null) {
            this.eventRegistration = registerEventHandling(ctxt.getBundleContext());
        }

        // Read only to be logged at startup; activation does not change the state.
        HandoverState state = handoverService.getHandoverState();

        LOGGER.info("Handover state : " + (state != null ? state.toString() : "NULL"));

        LOGGER.info("HandoverManagerService activated.");
    }

    @Reference
    protected void setHandoverService(HandoverService handoverService) {
        this.handoverService = handoverService;
    }

    @Reference
    protected void setMyWelveraService(MyHagersService myWelveraService) {
        this.myWelveraService = myWelveraService;
    }

    @Reference
    protected void setPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    @Reference
    protected void setRemoteAccessConfigurationService(RemoteAccessConfigurationService remoteAccessConfigurationService) {
        this.remoteAccessConfigurationService = remoteAccessConfigurationService;
    }

    @Reference
    protected void setUserAdminExtService(UserAdminExt userAdminExtService) {
        this.userAdminExtService = userAdminExtService;
    }

    /**
     * Resets the handover state to the factory value only when there is exactly one administrator
     * and exactly one identity in total. For example, with only the main admin present both counts
     * are 1 and the state is reset. Once an installer also exists the total is 2 and nothing
     * changes. Any other administrator count leaves the state alone.
     */
    private void checkAdminAndInstaller() {
        List<IdentityExt> adminUsers = userAdminExtService.get(ImmutableMap.of("role", "administrator"));

        if (adminUsers.size() == 1) {

            List<IdentityExt> allUsers = userAdminExtService.get(new HashMap<String, String>());
            if (allUsers.size() == 1) {
                this.setHandoverStateTo(HandoverState.FACTORY_NO_INSTALLER_NO_MYHAGER);
            }

        }
    }

    @Deactivate
    protected void deactivate() {
        // Unregistering stops event delivery; nulling the field lets a later activate register
        // again.
        if (eventRegistration != null) {
            eventRegistration.unregister();
            eventRegistration = null;
        }

        LOGGER.info("HandoverManagerService deactivated.");
    }

    /**
     * Registers this instance as an EventHandler for the five topics below; the returned
     * registration is the only handle used later to unregister it.
     */
    private ServiceRegistration<?> registerEventHandling(BundleContext bc) {
        Dictionary<String, Object> dict = new Hashtable<>();

        String[] topics = new String[]{"com/welvera/osgi/fw/useradmin/IDENTITY_DELETED",
                "com/welvera/osgi/fw/useradmin/IDENTITY_CREATED", "com/welvera/osgi/fw/useradmin/IDENTITY_UPDATED",
                "com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED",
                "com/welvera/server/handover/HandoverEvent/HANDOVER_TO_REINITIALIZE"};

        // The topic array becomes the event-topic service property, which the OSGi Event Admin
        // uses to select the events delivered here.
        dict.put(EventConstants.EVENT_TOPIC, topics);

        return bc.registerService(EventHandler.class.getName(), this, dict);

    }

    /**
     * Routes by exact topic string. Each string must equal one registered above, and topics
     * without a case are ignored.
     */
    protected void doHandleEvent(Event event) {
        switch (event.getTopic()) {
            case "com/welvera/server/handover/HandoverEvent/HANDOVER_TO_REINITIALIZE":
                reinitialize();
                break;
            case "com/welvera/osgi/fw/useradmin/IDENTITY_DELETED":
            case "com/welvera/osgi/fw/useradmin/IDENTITY_UPDATED":
                // Deletion and update only re-run the administrator and identity count check;
                // creation also sends an email, see sendCreatedAccountEmail(Event).
                checkAdminAndInstaller();
                break;
            case "com/welvera/osgi/fw/useradmin/IDENTITY_CREATED":
                sendCreatedAccountEmail(event);
                break;
            case "com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED":
                // The "state" property is cast to String and compared with FrontSwitchState names
                // in onFrontSwitchChange.
                onFrontSwitchChange((String) event.getProperty("state"));
                break;
            default:
        }
    }

    /**
     * Does nothing unless a user named "admin" exists. For OFFLINE, every administrator identity
     * is disabled and then the main admin is enabled, so the main admin ends up enabled even if it
     * is in that list. For ONLINE, every administrator is enabled, and the main admin is disabled
     * only when there is more than one administrator. Any other state value changes nothing.
     */
    private void onFrontSwitchChange(String frontSwitchState) {
        UserExt mainAdminUserExt = userAdminExtService.getUserExtByName("admin");
        if (mainAdminUserExt != null) {
            // Fetched once before either branch; both branches act on this same list.
            List<IdentityExt> adminIdentities = this.userAdminExtService.get(ImmutableMap.of("role", "administrator"));
            if (FrontSwitchState.OFFLINE.toString().equals(frontSwitchState)) {
                // Forbidden to connect with multiple admin accounts.
                // Disable all admin accounts (except main admin, see below).
                for (IdentityExt adminIdentity : adminIdentities) {
                    // The cast requires every identity returned for the administrator role to be a
                    // UserExt.
                    UserExt adminUser = (UserExt) adminIdentity;
                    // Disable the admin user
                    adminUser.setEnabled(false);
                    userAdminExtService.update(adminUser);
                }
                // Allow switch to main admin
                mainAdminUserExt.setEnabled(true);
                userAdminExtService.update(mainAdminUserExt);
            }
            if (FrontSwitchState.ONLINE.toString().equals(frontSwitchState)) {
                // Enable all admins (i.e. switch to MyWelvera admin account)
                for (IdentityExt adminIdentity : adminIdentities) {
                    UserExt adminUser = (UserExt) adminIdentity;
                    // Enable the admin user
                    adminUser.setEnabled(true);
                    userAdminExtService.update(adminUser);
                }
                // Disable main admin (forbidden to connect with multiple admin accounts)
                if (adminIdentities.size() > 1) {
                    // Example: two administrator identities give a size of 2, so the main admin is
                    // disabled; a single one leaves the main admin's flag as set by the loop.
                    mainAdminUserExt.setEnabled(false);
                    userAdminExtService.update(mainAdminUserExt);
                }
            }
        }
    }

    /**
     * Lower-case name from CountryMapper, for example DE gives "germany"; null when no country is
     * stored.
     */
    public String getHandoverCountry() {
        Country country = this.handoverService.getCountry();
        return country != null ? CountryMapper.toString(country) : null;
    }

    public String getHandoverCodeCountryISO() {
        Country country = this.handoverService.getCountry();
        return country != null ? country.toString() : null;
    }

    /**
     * Unknown or null names are passed on as DE because CountryMapper.fromString falls back to it,
     * so the value handed to the service is never null.
     */
    public void setHandoverCountry(String country) {
        this.handoverService.setCountry(CountryMapper.fromString(country));
    }


    public HandoverState getHandoverState() {
        return this.handoverService.getHandoverState();
    }

    public void setHandoverStateTo(HandoverState handoverState) {
        this.handoverService.setHandoverState(handoverState);
    }


    /**
     * True only when login returns a response that reports itself valid; a failed remote call
     * throws from login instead of returning false.
     */
    public boolean checkLogin(String username, String password) throws HandoverException {
        LoginResponse response = login(username, password);
        return response != null && response.isValid();
    }

    /**
     * On IoTHubException the error is logged and throwsHandoverExceptionForImpossibleLogin always
     * throws, so the return statement is reached only after a successful call. The response can
     * still be null if the service returns null.
     */
    private LoginResponse login(String username, String password) throws HandoverException {
        LoginRequest requestParameter = new LoginRequest();
        requestParameter.setUsername(username);
        requestParameter.setPassword(password);

        LoginResponse response = null;
        try {
            response = this.myWelveraService.login(requestParameter);
        } catch (IoTHubException e) {
            String msg = getGenericMessageForImpossibleToLogin(username);
            LOGGER.error(msg, e);

            this.throwsHandoverExceptionForImpossibleLogin(e, username);
        }
        return response;
    }

    private String getGenericMessageForImpossibleToLogin(String username) {
        return String.format("Impossible to login '%s'.", username);
    }

    private void throwsHandoverExceptionForImpossibleLogin(IoTHubException exception, String username) throws
            HandoverException {
        // Picks the sub-code from the remote error: UNAUTHORIZED gives 2, FORBIDDEN gives 3, and
        // any other or missing code gives 1. Every path throws, so callers never continue past
        // this call.
        ExceptionCode code = exception != null ? exception.getExceptionCode() : null;
        if (code != null) {
            switch (code) {
                case UNAUTHORIZED:
                    throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 2,
                            String.format("Impossible to login '%s'. Credentials are invalid.", username),
                            exception);

                case FORBIDDEN:
                    throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 3,
                            String.format("Impossible to login '%s'. The account is inactive.", username),
                            exception);

                default:
                    throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 1,
                            getGenericMessageForImpossibleToLogin(username),
                            exception);
            }
        } else {
            throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 1,
                    getGenericMessageForImpossibleToLogin(username),
                    exception);
        }
    }

    /**
     * Logs the user in, sends the gateway info, and then registers the user with the same
     * credentials. The steps run in this order and stop at the first failure: a setInfo error
     * (sub-code 4) means register is never tried, and a register error gives sub-code 5. A null
     * login response skips both calls without error.
     */
    public void attachGatewayToMyWelveraAccount(String username, String password, int userRole) throws HandoverException {
        LoginRequest requestParameter = new LoginRequest();
        requestParameter.setUsername(username);
        requestParameter.setPassword(password);

        LoginResponse response = null;
        try {
            response = this.myWelveraService.login(requestParameter);
        } catch (IoTHubException e) {
            String msg = String
                    .format("Impossible to login user '%s' during 'attach gateway to MyWelvera account' step.",
                            username);
            LOGGER.error(msg, e);

            this.throwsHandoverExceptionForImpossibleLogin(e, username);
        }

        if (response != null) {

            // setInfo
            InfoIoTRequest infoIoTRequest = new InfoIoTRequest();
            infoIoTRequest.setMyWelveraId(response.getMyWelveraId());
            infoIoTRequest.setSerialNumber(this.platformManager.getSerialNumber());
            infoIoTRequest.setState(Boolean.TRUE);
            // Serial number and software version are read from the platform at call time.
            infoIoTRequest.setVersion(this.platformManager.getSoftwareVersion().getSoftwareVersion());
            infoIoTRequest.setSubscriptions(null);
            // Empty string when no remote-access hostname is configured, see buildRemoteAccessUrl.
            infoIoTRequest.setUrl(this.buildRemoteAccessUrl());
            // userRole is forwarded unchanged; this class does not check its range.
            infoIoTRequest.setRoles(userRole);

            try {
                this.myWelveraService.setInfo(infoIoTRequest);
            } catch (IoTHubException e) {
                String msg = String.format("Impossible to set roles to user '%s'.", username);
                LOGGER.error(msg, e);

                throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 4, msg, e);
            }

            // register
            RegisterIoTRequest registerIoTRequest = new RegisterIoTRequest();
            registerIoTRequest.setUsername(username);
            registerIoTRequest.setPassword(password);

            try {
                this.myWelveraService.register(registerIoTRequest);
            } catch (IoTHubException e) {
                String msg = String.format("Impossible to register user '%s'.", username);
                LOGGER.error(msg, e);

                throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 5, msg, e);
            }
        }
    }

    /**
     * Appends the protocol and the hostname with nothing between them, so any separator has to
     * come from the stored values. Returns "" when the configuration or the hostname is null.
     */
    private String buildRemoteAccessUrl() {
        final StringBuilder sb = new StringBuilder();

        final RemoteAccessConfiguration config = remoteAccessConfigurationService.readRemoteAccessConfiguration();

        if (config != null) {
            if (config.getPublicRemoteHostname() != null) {
                sb.append(config.getPublicProtocol()).append(config.getPublicRemoteHostname());
            }
        }

        return sb.toString();
    }

    /**
     * Logs the given user in and sends the prepare request, keyed by the gateway serial number,
     * carrying that user's account id and token from the login. A null login response sends
     * nothing, and a failed request becomes sub-code 6.
     */
    public void prepareHandover(UserExt userExt, String enduserEmail) throws HandoverException {
        // The password is read from the user's "myWelveraAssociated" property. If it is missing,
        // null is sent as the password.
        LoginResponse response = this.login(userExt.getEmail(), userExt.getProperties().get("myWelveraAssociated"));
        if (response != null) {
            PrepareHandoverIoTRequest prepareHandoverRequest = new PrepareHandoverIoTRequest();
            PrepareHandoverObject prepareHandoverObject = new PrepareHandoverObject();
            prepareHandoverObject.setEnduserEmail(enduserEmail);
            //Port status field to 1:Prepare handover
            prepareHandoverObject.setHandoverState(1);
            // Id and token come from the fresh login response, not from the stored user.
            prepareHandoverObject.setInstallerId(response.getMyWelveraId());
            prepareHandoverObject.setInstallerToken(response.getToken());
            prepareHandoverRequest.setPrepareHandoverObject(prepareHandoverObject);
            try {
                this.myWelveraService.prepareHandover(prepareHandoverRequest, this.platformManager.getSerialNumber());
            } catch (IoTHubException e) {
                String msg = "Impossible to prepare handover.";
                LOGGER.error(msg, e);
                throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 6, msg, e);
            }
        }
    }

    /**
     * Follows the same sequence as prepareHandover, for the end user: login with the same stored
     * user property as password, then a finalize request with the end user's id and token and the
     * gateway serial number. A null response skips the request, and a remote failure becomes
     * sub-code 7.
     */
    public void finalizeHandover(UserExt enduser) throws HandoverException {
        LoginResponse response = this.login(enduser.getEmail(), enduser.getProperties().get("myWelveraAssociated"));
        if (response != null) {
            FinalizeHandoverIoTRequest finalizeHandoverRequest = new FinalizeHandoverIoTRequest();
            FinalizeHandoverObject finalizeHandoverObject = new FinalizeHandoverObject();
            //Port status field to 2:Finalize handover
            finalizeHandoverObject.setHandoverState(2);
            finalizeHandoverObject.setEnduserId(response.getMyWelveraId());
            finalizeHandoverObject.setEnduserToken(response.getToken());
            finalizeHandoverRequest.setIotAccessControllerObject(finalizeHandoverObject);
            try {
                this.myWelveraService.finalizeHandover(finalizeHandoverRequest, this.platformManager.getSerialNumber());
            } catch (IoTHubException e) {
                String message = "Impossible to finalize handover.";
                LOGGER.error(message, e);

                throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 7,
                        message, e);
            }
        }
    }

    /**
     * Event path for new identities. The administrator and identity count check runs first for
     * every created identity, installers included. The email is attempted only when the event
     * names the identity, that identity exists, and its role is not "installer"; the creator is
     * always given as "admin".
     */
    private void sendCreatedAccountEmail(Event event) {
        checkAdminAndInstaller();
        if (event.containsProperty("identityExtName")) {
            String username = (String) event.getProperty("identityExtName");
            UserExt userExt = userAdminExtService.getUserExtByName(username);
            if (userExt != null) {
                // No email is sent for installer accounts
                if ("installer".equals(userExt.getRole())) {
                    return;
                }

                try {
                    sendCreatedAccountEmail(username, "admin");
                } catch (HandoverException e) {
                    // A failed email is logged and swallowed so event handling returns normally;
                    // the public overload propagates the same failure instead.
                    LOGGER.error("Send created account email by handle event failed.", e);
                }
            }
        }
    }

    /**
     * Builds and sends one account-creation email for an existing user; an unknown user name
     * returns silently with nothing sent. A remote failure is rethrown as sub-code 11.
     */
    public void sendCreatedAccountEmail(String userName, String creator) throws HandoverException {
        UserExt userExt = userAdminExtService.getUserExtByName(userName);

        if (userExt != null) {
            String gatewaySerialNumber = platformManager.getSerialNumber();

            AccountCreationEmailRequest accountCreationEmailRequest = new AccountCreationEmailRequest();

            final String companyCode = this.getCompanyCode();
            accountCreationEmailRequest.setCompanyCode(companyCode);

            Country country = this.handoverService.getCountry();
            // Without a stored country, CountryMapper.fromString(null) yields DE, so the request
            // always carries a country name.
            if (country == null) {
                country = CountryMapper.fromString(null);
            }
            accountCreationEmailRequest.setCountry(country.name());

            accountCreationEmailRequest.setCreatorName(creator);
            accountCreationEmailRequest.setEmailAddress(userExt.getEmail());
            // The login name doubles as the first name; the last name is the display name or,
            // failing that, the login name again.
            accountCreationEmailRequest.setFirstName(userName);
            accountCreationEmailRequest.setLastName(getLastName(userName, userExt));
            accountCreationEmailRequest.setLanguage(getUserLanguage(userExt));
            accountCreationEmailRequest.setSerialNumber(gatewaySerialNumber);
            accountCreationEmailRequest.setLogin(userName);

            try {
                this.myWelveraService.sendAccountCreationEmail(accountCreationEmailRequest);
            } catch (IoTHubException e) {
                String msg = "Impossible to send account creation email.";
                LOGGER.error(msg, e);

                throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 11,
                        msg, e);
            }
        }
    }

    /**
     * Resets the handover to factory conditions: the state goes back to the factory value, the
     * country to the mapper default, and the main admin is enabled. Every restrictedUser,
     * referentUser, installer and non-main administrator is then deleted. Enabling the main admin
     * before the deletions leaves it usable whatever the front-switch logic last set.
     */
    public void reinitialize() {

        LOGGER.info("HandoverManagerService reinitializing.");


        this.setHandoverStateTo(HandoverState.FACTORY_NO_INSTALLER_NO_MYHAGER);
        // Passing null stores DE, not null, because CountryMapper.fromString(null) returns DE.
        this.setHandoverCountry(null);

        //Check if admin exist and reactivate it
        UserExt mainAdminUserExt = userAdminExtService.getUserExtByName("admin");
        if (mainAdminUserExt != null) {
            // Enable main admin
            mainAdminUserExt.setEnabled(true);
            userAdminExtService.update(mainAdminUserExt);
        }


        // Each of these three roles is removed with a single role filter.
        this.deleteAllUsers("restrictedUser");

        this.deleteAllUsers("referentUser");

        this.deleteAllUsers("installer");

        this.deleteAllAdmins();

        LOGGER.info("HandoverManagerService reinitialized.");

    }

    /**
     * A plain role filter, as used in deleteAllUsers, would also remove the main admin. Instead,
     * each administrator except "admin" is deleted with a filter on both role and name. Example:
     * administrators "admin" and "admin2" lead to one delete call, for "admin2".
     */
    private void deleteAllAdmins() {

        List<IdentityExt> administrators = userAdminExtService.get(ImmutableMap.of("role", "administrator"));

        // A null or empty list means no delete calls at all.
        if (!CollectionUtils.isNullOrEmpty(administrators)) {
            for (IdentityExt administrator : administrators) {
                //Prevent erasing the main admin user
                if (!"admin".equals(administrator.getName())) {
                    final Map<String, String> filters = new HashMap<>();
                    filters.put("role", "administrator");
                    filters.put("name", administrator.getName());

                    this.userAdminExtService.delete(filters, ImmutableMap.of("type", "users"));
                }
            }
        }
    }

    private void deleteAllUsers(String role) {

        this.userAdminExtService.delete(ImmutableMap.of("role", role), ImmutableMap.of("type", "users"));

    }

    /**
     * Uses the display name unless it is null, empty or the literal text "null"; for example, a
     * display name of "null" falls back to the user name.
     */
    private String getLastName(String userName, UserExt userExt) {
        return !Strings.isNullOrEmpty(userExt.getDisplayName()) && !"null".equals(userExt.getDisplayName()) ? userExt
                .getDisplayName() : userName;
    }

    /**
     * Maps the platform's software vendor to a company code label; a null or unrecognised vendor
     * gets the mapper's default code.
     */
    private String getCompanyCode() {
        final String vendor = this.platformManager.getSoftwareVersion().getVendor();

        return CompanyCodeMapper.fromVendor(vendor).getLabel();
    }

    /**
     * The stored language property is passed to LanguageMapper unchecked and may be null.
     */
    private String getUserLanguage(UserExt userExt) {
        final String userLanguage = userExt.getProperties().get("selectedLangue");

        return LanguageMapper.fromLocal(userLanguage).getLabel();
    }
}
