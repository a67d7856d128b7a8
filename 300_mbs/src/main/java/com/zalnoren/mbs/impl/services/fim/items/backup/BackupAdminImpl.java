package com.zalnoren.mbs.impl.services.fim.items.backup;

import com.zalnoren.mbs.impl.services.fim.items.SystemAbstractFunctionalItem;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.backup.BackupAdmin;
import com.zalnoren.mbs.services.fim.backup.BackupException;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.event.EventAdmin;

/**
 * 
 * <p>
 * Backup Administrator implementation.
 * 
 * <p>
 * The component by default does not provide backup services but delegates to
 * backup provider backup and restore operations and manages providers.
 * 
 */
@Component(
    service = {},
    immediate = true, name=BackupAdminImpl.BACKUP_ADMIN_NAME
)
public final class BackupAdminImpl extends SystemAbstractFunctionalItem implements BackupAdmin
{
    private static final String HTTP_PROTOCOL  = "http";
    private static final String HTTPS_PROTOCOL = "https";
    private static final String FILE_PROTOCOL  = "file";
    static final String BACKUP_ADMIN_NAME = "Backup Admin";

    /* Bundles that register backup providers */
    private final Set<Bundle> availableProviders = new HashSet<>();
    private BundleContext bc;
    private com.zalnoren.mbs.services.backup.BackupAdmin backupAdmin;

    public BackupAdminImpl()
    {
        super("backup:admin");
    }

    /**
     * The operation is used to obtain the currently available Backup Providers.
     * Backup Providers are identified by their bundle symbolic name.
     * 
     * @return Set&lt;String&gt; read-only set containing symbolic name of
     *         providers
     * 
     * @see com.zalnoren.mbs.services.fim.backup.BackupAdmin#getProviders()
     */
    public Set<String> getProviders() {
        checkFIPermission("providers", "READ");
        synchronized( availableProviders ) {
            // The copy is made under the lock, so the returned set does not change when providers
            // come or go later.
            return symbolicNames( availableProviders );
        }
    }

    /**
     * Performs backup operation using the available backup providers.
     * 
     * @param url
     *            output URL, supported protocols include: file, http and https.
     * @param params
     *            arguments associated with the backup operation. Depending on
     *            the protocol used and specific use case this argument may be
     *            optional (thus can be <code>null</code>) or required.
     * @param providers
     *            array of providers' bundle symbolic names that will be
     *            backuped. If <code>null</code> is passed then all the
     *            available providers will be backuped.
     * @throws BackupException
     *             if the backup operation fails
     * @return Set&lt;String&gt; read-only set of backuped providers
     */
    public Set<String> backup(
        String url, Map<String, String> params, String... providers
    )
        throws BackupException
    {
        checkFIPermission("backup", "EXEC");
        URL urlObject = null;
        try {
            // A malformed or null URL is reported as IllegalArgumentException, not
            // BackupException, so callers see it as bad input.
            urlObject = new URL( url );
        } catch( MalformedURLException e ) {
            throw new IllegalArgumentException( "Invalid URL provided.", e );
        }
        // Validation runs before any stream is opened, so an unknown provider name fails without
        // touching the target URL; a null array yields null, which the handlers receive as "all
        // providers".
        List<Bundle> checkBundles = checkBundles( providers );

        UrlHandler handler = getBakupObject( urlObject );
        // The handler's result is wrapped read-only; the same set is put into the event and
        // returned to the caller.
        Set<String> bundl = Collections.unmodifiableSet(
            handler.doBackup( checkBundles, urlObject, params ) );
        // The event is posted only after the operation returns normally; a BackupException skips
        // it.
        postOperationEvent( "backup", url, bundl );
        return bundl;
    }

    /**
     * Performs restore operation using the available backup providers.
     * 
     * @param url
     *            input URL, supported protocols include: file, http and https.
     * @param params
     *            arguments associated with the restore operation. Depending on
     *            the protocol used and specific use case this argument may be
     *            optional (thus can be <code>null</code>) or required.
     * @param providers
     *            array of providers' bundle symbolic names that will be
     *            restored. If <code>null</code> is passed then all the
     *            available providers will be restored.
     * @throws BackupException
     *             if the restore operation fails
     * @return Set&lt;String&gt; read-only set of restored providers
     */
    public Set<String> restore(
        String url, Map<String, String> params, String... providers
    )
        throws BackupException
    {
        checkFIPermission("restore", "EXEC");
        URL urlObject = null;
        try {
            urlObject = new URL( url );
        } catch( MalformedURLException e ) {
            throw new IllegalArgumentException( "Invalid URL provided.", e );
        }
        List<Bundle> checkBundles = checkBundles( providers );

        UrlHandler handler = getBakupObject( urlObject );
        Set<String> bundl = Collections.unmodifiableSet(
            handler.doRestore( checkBundles, urlObject, params ) );
        postOperationEvent( "restore", url, bundl );
        return bundl;
    }

    @Activate
    protected void activate(BundleContext bc) {
        
        this.bc = bc;
        
        // bc must be stored before register, because init reads it to seed the provider set.
        fiServiceReg = register( bc );
    }

    @Deactivate
    protected void deactivate() {
        // Unregistering first clears fiServiceReg handling before the set is emptied, so no
        // property change is fired for the clearing.
        unregister();

        synchronized( availableProviders ) {
            availableProviders.clear();
        }
        
        this.backupAdmin = null;
    }

    @Reference(
        cardinality = ReferenceCardinality.MANDATORY,
        policyOption = ReferencePolicyOption.GREEDY,
        unbind = "-"
    )
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
    
    @Reference(
        cardinality = ReferenceCardinality.MANDATORY,
        unbind = "-"
    )
    protected void bindBackupAdmin(com.zalnoren.mbs.services.backup.BackupAdmin backupAdmin) {
        this.backupAdmin = backupAdmin;
    }

    @Reference(
        cardinality = ReferenceCardinality.MULTIPLE,
        policy = ReferencePolicy.DYNAMIC
    )
    protected void bindBackupProvider(ServiceReference<BackupProvider> ref) {
        // A provider bound before registration is still recorded; processProvider only skips the
        // change notification while fiServiceReg is null.
        processProvider( availableProviders::add, ref.getBundle() );
    }

    protected void unbindBackupProvider(ServiceReference<BackupProvider> ref) {
        processProvider( availableProviders::remove, ref.getBundle() );
    }

    @Override
    protected void init() {
        // init replaces the whole set with the current service registry contents, so bind calls
        // that happened earlier are not duplicated.
        name = BACKUP_ADMIN_NAME;
        
        try {
            Set<Bundle> providerBundles = bc
                .getServiceReferences( BackupProvider.class, null ).stream()
                .map( ServiceReference::getBundle )
                .filter(
                    b -> b != null && b.getSymbolicName() != null )
                .collect( Collectors.toSet() );
            synchronized( availableProviders ) {
                availableProviders.clear();
                availableProviders.addAll( providerBundles );
            }

        } catch( InvalidSyntaxException e ) {
            /* won't happen - no filter is used */
        }
    }

    
    // Takes a snapshot before the change so the property event carries both old and new names; the
    // notification is sent inside the lock to keep events in the same order as the changes.
    private void processProvider(
        Consumer<Bundle> operationOnAvailableProviders, Bundle bundle
    )
    {
        // Bundles without a symbolic name are dropped here, matching init, because providers are
        // identified only by that name.
        if( bundle == null || bundle.getSymbolicName() == null ) {
            return;
        }
        synchronized( availableProviders ) {
            Set<Bundle> oldProviders = new HashSet<>( availableProviders );
            operationOnAvailableProviders.accept( bundle );
            if( fiServiceReg != null ) {
                propertyChanged( "providers",
                    symbolicNames( availableProviders ),
                    symbolicNames( oldProviders ), true );
            }
        }
    }

    // Every requested name must match an available provider, otherwise the whole call fails;
    // duplicate names collapse to one bundle, and an empty array gives an empty list.
    private List<Bundle> checkBundles(String[] bundles) {
        if( bundles == null ) {
            return null;
        }
        synchronized( availableProviders ) {
            Stream.of( bundles ).forEach( p -> {
                if( p == null ) {
                    throw new IllegalArgumentException(
                        "Invalid provider name null" );
                }
                if( availableProviders.stream()
                    .noneMatch( b -> p.equals( b.getSymbolicName() ) ) )
                {
                    throw new IllegalArgumentException(
                        "Invalid provider name '" + p + '\'' );
                }
            } );
            // The result follows the order of the provider set, not the order of the names passed
            // in.
            return availableProviders.stream().filter(
                b -> Arrays.asList(bundles).contains(b.getSymbolicName()) )
                .collect( Collectors.toList() );
        }
    }

    // http and https share one handler; any other protocol, including jar or ftp, is rejected as
    // an argument error.
    private UrlHandler getBakupObject(URL url) throws BackupException {
        String protocol = url.getProtocol();
        
        if( FILE_PROTOCOL.equals( protocol ) ) {
            return new FileUrlHandler( backupAdmin );
        }
        if( HTTP_PROTOCOL.equals( protocol ) ) {
            return new HttpUrlHandler( backupAdmin );
        }
        if( HTTPS_PROTOCOL.equals( protocol ) ) {
            return new HttpUrlHandler( backupAdmin );
        }
        throw new IllegalArgumentException(
            "Unsupported url protocol '" + protocol + '\'' );
    }

    private void postOperationEvent(
        String operation, String url, Set<String> providers
    )
    {
        Map<String, Object> eventProps = new HashMap<>();
        eventProps.put( "url", url );
        eventProps.put( "providers", providers );
        postEvent( FunctionalItemEvents.operationExecutedEvent(
            this, operation, eventProps,
            new Permission[] { new FunctionalItemPermission( this, operation, "EXEC" ) } ) );
    }

    // Names are filtered again for null since a bundle's symbolic name is read anew at each call.
    private static Set<String> symbolicNames(Collection<Bundle> bundleCollection)
    {
        Set<String> symNames = bundleCollection.stream()
            .filter( b -> b.getSymbolicName() != null )
            .map( Bundle::getSymbolicName ).collect( Collectors.toSet() );
        return Collections.unmodifiableSet( symNames );
    }
}
