package com.hg.hagerpilot.handover.rest;

import com.google.common.collect.ImmutableMap;
import com.hg.hagerpilot.backup.exceptions.BackupServiceException;
import com.hg.hagerpilot.backup.services.BackupService;
import com.hg.hagerpilot.handover.enums.HandoverExceptionCode;
import com.hg.hagerpilot.handover.enums.HandoverState;
import com.hg.hagerpilot.handover.exceptions.HandoverException;
import com.hg.hagerpilot.handover.rest.dto.EndUserEmailDTO;
import com.hg.hagerpilot.handover.rest.dto.HandoverCodeCountryIsoDTO;
import com.hg.hagerpilot.handover.rest.dto.HandoverCountryDTO;
import com.hg.hagerpilot.handover.rest.dto.HandoverStateDTO;
import com.hg.hagerpilot.handover.rest.dto.MyWelveraCredentialsDTO;
import com.hg.hagerpilot.handover.rest.dto.UserDTO;
import com.hg.hagerpilot.handover.rest.dto.UserLoginDTO;
import com.hg.hagerpilot.handover.services.HandoverManagerService;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.util.encode.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, configurationPolicy = ConfigurationPolicy.IGNORE,
property = {"javax.ws.rs:Boolean=true",
            "WebAppConfig.Category=REST",
            "WebAppConfig.FrontAlias=Handover",
            "WebAppConfig.Name=Handover REST service",
},
service = Object.class)
@Path("/API/handover")
public class HandoverRestService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private HandoverManagerService handoverService;
    private UserAdminExt userAdminExt;
    private BackupService backupService;

    // These references use the Declarative Services defaults, static and mandatory, so the
    // component is not activated until all three services are bound.
    @Reference
    protected void setBackupService(BackupService backupService) {
        this.backupService = backupService;
    }

    @Reference
    protected void setUserAdminExt(UserAdminExt userAdminExt) {
        this.userAdminExt = userAdminExt;
    }

    @Reference
    protected void setHandoverManagerService(HandoverManagerService handoverService) {
        this.handoverService = handoverService;
    }

    /**
     * Consults the current state of the handover process in JSON.
     * @return The current state in a DTO.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/state")
    public HandoverStateDTO getHandoverState() {
        HandoverState state = handoverService.getHandoverState();
        return new HandoverStateDTO(state);
    }

    /**
     * Creates the installer admin.
     * @param userDTO The installer admin to create.
     * @return The user created.
     * @throws HandoverException Is thrown when there is a problem while trying to create the installer admin.
     */
    @POST
    @Path("/createinstaller")
    @Consumes({MediaType.APPLICATION_JSON})
    public UserExt createInstaller(UserDTO userDTO) throws HandoverException {
        checkUserUnicity(userDTO);

        UserExt userExt = userDTO.getUser();
        // Only valid MyWelvera credentials lead to creation. Otherwise
        // throwsHandoverExceptionForImpossibleLogin always throws, so the return below is reached
        // only on success.
        if (checkCredentials(userDTO.getMyWelveraCredentials())) {
            MyWelveraCredentialsDTO myWelveraCredentials = userDTO.getMyWelveraCredentials();
            String myWelveraPassword = myWelveraCredentials.getPassword();
            String encryptedPassword = getSHA512SecurePassword(myWelveraPassword);
            // The gateway is attached to the MyWelvera account before the local user exists. The
            // state moves to FACTORY_INSTALLER_MYHAGER only after create succeeds, so a failure in
            // create leaves the state unchanged.
            handoverService.attachGatewayToMyWelveraAccount(userDTO.getMyWelveraCredentials().getIdentifiant(), encryptedPassword, 1); 
            // The property stores the hashed MyWelvera password, while the local account gets the
            // plain one and uses the MyWelvera identifiant as its e-mail.
            userExt.getProperties().put("myWelveraAssociated", encryptedPassword);
            userExt.setEmail(myWelveraCredentials.getIdentifiant());
            userExt.setPassword(myWelveraPassword);
            userExt = (UserExt) userAdminExt.create(userExt);
            handoverService.setHandoverStateTo(HandoverState.FACTORY_INSTALLER_MYHAGER);
           
        } else {
            throwsHandoverExceptionForImpossibleLogin(userDTO);
        }
        return userExt;
    }

    /**
     * Update the user.
     * @param userDTO The user to update
     * @return The user updated.
     * @throws HandoverException Is thrown when there is a problem while trying to update the user.
     */
    @POST
    @Path("/updateinstaller")
    @Consumes({MediaType.APPLICATION_JSON})
    public UserExt updateInstaller(UserDTO userDTO) throws HandoverException {
        String name = null;
        UserExt userBeforeUpdate = null;
        UserExt updatedUser = null;
        UserExt user = null;
        if(userDTO != null){
            user = userDTO.getUser();
            name = user!=null?user.getName(): null;
            if(name != null){
                userBeforeUpdate = userAdminExt.getUserExtByName(name);
            }
        }
        
        if (userBeforeUpdate != null) {
            if (checkCredentials(userDTO.getMyWelveraCredentials())) {
                // The first update persists the user as sent by the client. The second update, at
                // the end, stores the e-mail, password and MyWelvera hash set on the returned
                // object in between.
                updatedUser = (UserExt) userAdminExt.update(user);
                MyWelveraCredentialsDTO myWelveraCredentials = userDTO.getMyWelveraCredentials();
                String myWelveraPassword = myWelveraCredentials.getPassword();
                updatedUser.setEmail(myWelveraCredentials.getIdentifiant());
                updatedUser.setPassword(myWelveraPassword);
                String encryptedPassword = getSHA512SecurePassword(myWelveraPassword);
                handoverService.attachGatewayToMyWelveraAccount(userDTO.getMyWelveraCredentials().getIdentifiant(), encryptedPassword, 1);
                updatedUser.getProperties().put("myWelveraAssociated", encryptedPassword);
                userAdminExt.update(updatedUser);
                handoverService.setHandoverStateTo(HandoverState.FACTORY_INSTALLER_MYHAGER);
            } else {
                throwsHandoverExceptionForImpossibleLogin(userDTO);
            }
        } else{
            // Code 12 covers a null DTO, a null user, a null name and a name with no existing
            // account alike.
            String message = String.format("Impossible to get '%s'.", (name!=null)?name:"NULL");
            throw new HandoverException(HandoverExceptionCode.EXCEPTION, 12, message);
        }
        
        return updatedUser;
    }

    /**
     * Checks the credentials of MyWelvera.
     * @param myWelveraCredentials The MyWelvera credentials.
     * @return If the credentials are valid or not.
     * @throws HandoverException Is thrown when there is a problem while trying to check the credentials.
     */
    @POST
    @Path("/checkcredentials")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean checkCredentials(MyWelveraCredentialsDTO myWelveraCredentials) throws HandoverException {
        Boolean isCredentialsValides = Boolean.FALSE;
        // A null DTO or a null identifiant gives false without contacting MyWelvera. The other
        // endpoints call this method too, so they get the same rule.
        if (myWelveraCredentials != null && myWelveraCredentials.getIdentifiant() != null) {
            // The password is hashed the same way as the value stored in "myWelveraAssociated", so
            // both sides compare the same digest form.
            isCredentialsValides = handoverService.checkLogin(myWelveraCredentials.getIdentifiant(), getSHA512SecurePassword(myWelveraCredentials.getPassword()));
        }
        return isCredentialsValides;
    }


    /**
     * Tells to the gateway that the client wants to associate his e-mail with the gateway.
     * @param endUserDTO The email and state associated whith the user.
     * @return The user information entered.
     * @throws HandoverException Is thrown when there is a problem while trying to ask to handover.
     */
    @POST
    @Path("/dohandoverwithemail")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public EndUserEmailDTO doHandoverWithEmail(EndUserEmailDTO endUserDTO) throws HandoverException {

        // The state becomes HANDOVER_IN_PROGRESS_EMAIL only if prepareHandover returns without
        // throwing. The DTO is echoed back unchanged.
        handoverService.prepareHandover(getUniqueInstaller(), endUserDTO.getMail());
        handoverService.setHandoverStateTo(HandoverState.HANDOVER_IN_PROGRESS_EMAIL);

        return endUserDTO;
    }

    /**
     * Tells to the gateway that the client doesn't want to associate his e-mail with the gateway.
    */
    @POST
    @Path("/dohandoverwithoutemail")
    public void doHandoverWithoutEmail(){
        handoverService.setHandoverStateTo(HandoverState.HANDOVER_IN_PROGRESS_NO_EMAIL);
    }

    /**
     * Tells to the gateway that we phase of paramétrage (upgrades, etc) have passed.
     * @throws HandoverException Is thrown when there is a problem while trying to change the state.
     */
    @POST
    @Path("/runtime")
    public void setHandoverStateToRuntime() throws HandoverException {
        // The previous state is read before anything changes so that a failed backup can put it
        // back. The order is state change, account lock-out, then backup; on failure both steps
        // are reverted before the exception with code 10 is thrown.
        HandoverState oldState = handoverService.getHandoverState();
        handoverService.setHandoverStateTo(HandoverState.RUNTIME);
        deactivateAdminInstallerAccounts();
        //backup handoverpoint
        try {
            backupService.createHandoverPoint();
        } catch (BackupServiceException ex) {
            String message = "Handover point creation failed.";
            if(logger != null){
                logger.error(message, ex);
            }
            handoverService.setHandoverStateTo(oldState);
            // This re-enables the 'admin' account and every installer account, whatever their
            // enabled flag was before the lock-out.
            activateAdminInstallerAccounts();
            throw new HandoverException(HandoverExceptionCode.EXCEPTION, 10, message);
        }

        
    }

    private void deactivateAdminAccount(){
        activateAccount(userAdminExt.getUserExtByName("admin"), false);
    }
    
    private void activateAdminAccount(){
        activateAccount(userAdminExt.getUserExtByName("admin"), true);
    }
    /**
     * Tells to the gateway that the transfer is finished without e-mail or association with myhager (end-user).
     */
    @POST
    @Path("/handoverdone")
    public void setHandoverStateToEndUserNoAccountNoMyWelvera(){
        handoverService.setHandoverStateTo(HandoverState.END_USER_NO_ACCOUNT_NO_MYHAGER);
    }

    /**
     * Transforms the current installer user to an admin user.
     * @param userDTO Contains credential information.
     * @return The transform user.
     * @throws HandoverException Is thrown when there is a problem while trying to transform the user. 
     */
    @POST
    @Path("/transforminstallertoenduser")
    @Consumes({MediaType.APPLICATION_JSON})
    public UserExt transformInstallerToAdmin(UserDTO userDTO) throws HandoverException {
        checkInstaller(userDTO);
        UserExt currentUser = null;
        if (checkCredentials(userDTO.getMyWelveraCredentials())) {
            // The account is reloaded by name so that the stored installer, not the client's copy,
            // is finalized and given the "administrator" role.
            currentUser = userAdminExt.getUserExtByName(userDTO.getUser().getName());
            handoverService.finalizeHandover(currentUser);
            currentUser.setRole("administrator");
            userAdminExt.update(currentUser);
            handoverService.setHandoverStateTo(HandoverState.INSTALLER_TO_END_USER_ACCOUNT);
           
        } else {
            throwsHandoverExceptionForImpossibleLogin(userDTO);
        }
        return currentUser;
    }

    /**
     * Creates the admin user with his new account.
     * @param userDTO Contains user credential informations
     * @return The admin user created.
     * @throws HandoverException Is thrown when there is a problem while trying to create the admin.
     */
    @POST
    @Path("/createenduser")
    @Consumes({MediaType.APPLICATION_JSON})
    public UserExt createAdmin(UserDTO userDTO) throws HandoverException {
        checkUserUnicity(userDTO);
        
        UserExt userExt = userDTO.getUser();
        if (checkCredentials(userDTO.getMyWelveraCredentials())) {
            MyWelveraCredentialsDTO myWelveraCredentials = userDTO.getMyWelveraCredentials();
            String myWelveraPassword = myWelveraCredentials.getPassword();
            String encryptedPassword = getSHA512SecurePassword(myWelveraPassword);
            userExt.setEmail(myWelveraCredentials.getIdentifiant());
            userExt.setPassword(myWelveraPassword);
            userExt.getProperties().put("myWelveraAssociated", encryptedPassword);
            // Unlike createInstaller, this finalizes the handover with the user before it is
            // created in user administration, and it does not attach the gateway to the MyWelvera
            // account.
            handoverService.finalizeHandover(userExt);
            userExt = (UserExt) userAdminExt.create(userExt);
            handoverService.setHandoverStateTo(HandoverState.END_USER_ACCOUNT_MYHAGER);
            
        } else {
            throwsHandoverExceptionForImpossibleLogin(userDTO);
        }
        return userExt;
    }

    private void checkUserUnicity(UserDTO userDTO) throws HandoverException{
        // Code 8 is thrown for a null DTO or a null user as well as for an existing name, so the
        // message does not always mean a duplicate.
        if(userDTO == null || userDTO.getUser() == null || userAdminExt.getUserExtByName(userDTO.getUser().getName()) != null){
            throw new HandoverException(HandoverExceptionCode.EXCEPTION, 8, "The user already exists");
        }
    }

    private void checkInstaller(UserDTO userDTO) throws HandoverException{
        List<IdentityExt> installerUsers = userAdminExt.get(ImmutableMap.of("role", "installer"));
        // The caller passes only if the account found by name is among the users whose role is
        // "installer"; an unknown name yields null and fails this test.
        if(userDTO == null || userDTO.getUser() == null || !installerUsers.contains(userAdminExt.getUserExtByName(userDTO.getUser().getName()))){
            throw new HandoverException(HandoverExceptionCode.EXCEPTION, 9, "This is not installer account.");
        }
    }
    
    private void deactivateAdminInstallerAccounts() {
        // On désactive le compte 'admin'
        deactivateAdminAccount();

        // On désactive les comptes installeurs
        deactivateInstallerAccounts();
    }


    private void activateAdminInstallerAccounts() {
        // On active le compte 'admin'
        activateAdminAccount();

        // On active les comptes installeurs
        activateInstallerAccounts();
    }

    private void activateAccount(UserExt user, boolean activate) {
        // A missing account is skipped, so the lock-out and restore still proceed when no 'admin'
        // user exists.
        if (user != null) {
            user.setEnabled(activate);
            userAdminExt.update(user);
        }
    }


    private void deactivateInstallerAccounts() {
        List<IdentityExt> installers = userAdminExt.get(ImmutableMap.of("role", "installer"));
        // A null or empty installer list leaves nothing to change; each entry is cast to UserExt.
        if (!CollectionUtils.isNullOrEmpty(installers)) {
            for (IdentityExt installer : installers) {
                activateAccount((UserExt) installer, false);
            }
        }
    }

    private void activateInstallerAccounts() {
        List<IdentityExt> installers = userAdminExt.get(ImmutableMap.of("role", "installer"));
        if (!CollectionUtils.isNullOrEmpty(installers)) {
            for (IdentityExt installer : installers) {
                activateAccount((UserExt) installer, true);
            }
        }
    }

    private UserExt getUniqueInstaller(){
        // Returns the first installer listed, or null when there is none. doHandoverWithEmail
        // passes this result straight to prepareHandover.
        UserExt installerUser = null;
        List<IdentityExt> installerUsers = userAdminExt.get(ImmutableMap.of("role", "installer"));
        if(!installerUsers.isEmpty()){
            installerUser = (UserExt) installerUsers.get(0);
        }
        return installerUser;

    }

    /**
     * Use to encrypt the MyWelvera password.
     * @param passwordToHash the password typed by the user.
     * @return The encrypted password.
     */
    private String getSHA512SecurePassword(String passwordToHash) {
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // A SHA-512 digest is always 64 bytes. A null password fails here with a
            // NullPointerException, which the catch below does not handle.
            byte[] bytes = md.digest(passwordToHash.getBytes("UTF-8"));
           
            byte[] base64EncodedPassword = Base64.encode(bytes, -1);
            generatedPassword = new String(base64EncodedPassword, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            if(logger != null){
                logger.error("Error encoding password", e);
            }
        }
        // The result is null when SHA-512 or UTF-8 is unavailable; callers pass it on without
        // checking.
        return generatedPassword;
    }


    /**
     * Send an email to the user typed by the installer.
     * It sends an email with the user's login and the name of the current user.
     * @param userLogin Contains information about the user.
     * @throws HandoverException Is thrown when there is a problem while trying to send the e-mail.
     */
    @POST
    @Path("/sendcreatedaccountemail")
    public void sendCreatedAccountEmail(UserLoginDTO userLogin) throws HandoverException {
        // The current user's name is the one logged in for this request, not the login being
        // announced.
        handoverService.sendCreatedAccountEmail(userLogin.getLogin(),userAdminExt.getCurrentUser().getName());
    }
   
    /**
     * Récupère le pays de la passerelle
     * @return Le pays
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/country")
    public HandoverCountryDTO getHandoverCountry() {
        String country = handoverService.getHandoverCountry();
        HandoverCountryDTO result = null;
        // An unknown country gives a null body, which JAX-RS returns as 204 No Content.
        if (country != null) {
            result = new HandoverCountryDTO();
            result.setCountry(country);
        }
        return result;
    }
    
    /**
     * Récupère le code ISO du pays de la passerelle
     * @return Le code ISO du pays
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/codecountryiso")
    public HandoverCodeCountryIsoDTO getHandoverCodeCountryISO() {
        String country = handoverService.getHandoverCodeCountryISO();
        HandoverCodeCountryIsoDTO result = null;
        // An unknown ISO code gives a null body, which JAX-RS returns as 204 No Content.
        if (country != null) {
            result = new HandoverCodeCountryIsoDTO();
            result.setCodeCountryISO(country);
        }
        return result;
    }   
    
    /**
     * Enregistre le pays de la passerelle.
     * @param country Contient le pays
     * @return Une réponse vide si tout s'est bien passé 
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/country")
    public Response setHandoverCountry(HandoverCountryDTO country) {
        logger.debug("Restoring by REST API.");
        handoverService.setHandoverCountry(country.getCountry());
        logger.debug("Restore finished by REST API.");
        return Response.ok().build();
    }      
    private void throwsHandoverExceptionForImpossibleLogin(UserDTO userDTO) throws HandoverException{
        MyWelveraCredentialsDTO credential = userDTO!= null?userDTO.getMyWelveraCredentials(): null;
        String identifiant = credential!= null?credential.getIdentifiant(): null;
        // "NULL" stands in for a missing identifiant. The code is always BAD_REQUEST with number
        // 1.
        String message = String.format("Impossible to login '%s'.", (identifiant!=null)?identifiant:"NULL");
        throw new HandoverException(HandoverExceptionCode.BAD_REQUEST, 1, message);
    }
}
