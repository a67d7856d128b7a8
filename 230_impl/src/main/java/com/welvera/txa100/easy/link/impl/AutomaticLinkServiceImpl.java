package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.utils.EnergyManagerEndPoint;
import com.welvera.easy.services.catalog.utils.EnergyManagerProductMetaType;
import com.welvera.easy.services.catalog.utils.EnergyManagerUtils;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.AutomaticLinkService;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see AutomaticLinkService
 * 
 */
@Component
@Service({ AutomaticLinkService.class })
public class AutomaticLinkServiceImpl implements AutomaticLinkService {

    /** LOGGER. */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Interne Server-Referenz auf den LinkManager. */
    @Reference
    private LinkManager linkManager;

    /** DAO des channels. */
    @Reference
    private ChannelDAO channelDAO;

    /** Manageur de linkrequest, is use pour avoir la translation des {@link GroupAddress}. */
    @Reference
    private LinkRequestManagerFactory linkRequestManagerFactory;

    /** Hashmap list des liens à créer. */
    private Map<Long, List<Long>> linksToCreate = new HashMap<Long, List<Long>>();

    /**
     * Filtre les produits possédant un composant Energy Manager et les sépare par type: Master, Slave ou BA.
     * 
     * @param products
     *            Liste brut des produits d'une installaiton.
     * @return hashmap des listes de produits ayant un composant Energy Manager, séparés par leur type.
     */
    private Map<EnergyManagerProductMetaType, Set<Product>> filterEnergyManagerProducts(final Collection<Product> products) {

        // Only types that have at least one product get a key, so callers see a missing key, never
        // an empty set. A null or empty input gives an empty map.
        Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts = new HashMap<EnergyManagerProductMetaType, Set<Product>>();

        if (!CollectionUtils.isNullOrEmpty(products)) {
            for (Product product : products) {
                // Recherch si le produit est de type Energy Manager
                final EnergyManagerProductMetaType productType = extractProductType(product);

                // Ajoute si le produet est de type Energy Manager
                if (productType != null) {
                    addEnergyManagerProduct(filteredProducts, product, productType);
                }
            }
        }
        return filteredProducts;
    }

    /**
     * Ajout le produit Energy Manager a la bonne liste de produit Energy Manager, selon son type.
     * 
     * @param filteredProducts
     *            Liste des produits séparés par leur type (Master, Slave, BA).
     * @param product
     *            Produit à ajouter.
     * @param productType
     *            Type du produit (Master, Slave, BA).
     */
    private void addEnergyManagerProduct(final Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts, final Product product,
            final EnergyManagerProductMetaType productType) {

        // Recupère le liste de produit selon leur type
        Set<Product> sameTypeProducts = filteredProducts.get(productType);

        // Recrée de la liste si on ne la trouve pas
        if (sameTypeProducts == null) {
            // The set is put back into the map whatever happens, so a newly created set is
            // registered under its type. Because it is a set, a product listed twice is kept once.
            sameTypeProducts = new HashSet<Product>();
        }

        // Ajoute du produit à la liste du type
        sameTypeProducts.add(product);
        filteredProducts.put(productType, sameTypeProducts);
    }

    /**
     * Test si le product est un Energy manager.
     * 
     * @param product
     *            product
     * @return meta type de l'energy manager. null si pas un energy manager.
     */
    private EnergyManagerProductMetaType extractProductType(final Product product) {
        // Returns null for a catalog reference that is not an energy manager, and the caller skips
        // that product.
        return EnergyManagerUtils.extractEnergyManagerTypeFromProductRef(product.getProductCatalogReference());
    }

    /** @see AutomaticLinkService#configureEnergyManagers(Collection, Collection) */
    public void configureEnergyManagers(final Collection<Product> productsOfInstallation, final Collection<Product> newDiscoveredProducts) {

        Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts = filterEnergyManagerProducts(productsOfInstallation);

        // S'il ya des master
        if (CollectionUtils.isNullOrEmpty(filteredProducts.get(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER))) {
            logger.debug("No Master Energy Manager - Nothing to configure");
            return;
        } else if (filteredProducts.get(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER).size() > 1) {
            logger.error("Only one master is allowed!!");
            return;
        }

        // Si des slaves sont présents et qu'il y en a plus d'un...
        if (!CollectionUtils.isNullOrEmpty(filteredProducts.get(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER)) && filteredProducts.get(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER).size() > 1){
            logger.error("Only one slave is allowed!!");
            return;
        }

        // The pending map is a field reused across calls, so it is emptied here before the three
        // passes below refill it; without this, links queued by an earlier call would be written
        // to the bus again.
        linksToCreate.clear();

        // Links are collected for master, then slave, then BA managers, and are all written in one
        // pass at the end. A type with no products or no link table adds nothing.
        addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, newDiscoveredProducts);

        addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, newDiscoveredProducts);

        addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.BA_ENERGY_MANAGER, newDiscoveredProducts);

        // Each input channel is written in its own call. A GroupLinkException is logged and the
        // loop carries on, so one failing input does not stop the others.
        writeOnBus();

    }

    /** @see AutomaticLinkService#createOrUpdateAutolinks(Channel) */
    @Override
    public boolean createOrUpdateAutolinks(final Channel c) {
        boolean updateNeeded = false;
        List<FunctionOfChannel> functionsOfChannel = channelDAO.getFunctionsOfChannel(c);

        // Catalog group addresses are keyed by datapoint catalog id. A datapoint with no entry
        // loses all of its previous automatic addresses.
        Map<Integer, Set<GroupAddress>> groupAddressesFromCatalog = AutoLinksUtils.buildAutoLinksDescription(c, functionsOfChannel);

        for (DataPoint datapoint : c.getDatapointList()) {
            Set<GroupAddress> autolinkGroupAddressesToRemove = new HashSet<GroupAddress>();
            Set<GroupAddress> previousAutoLinkGroupAddresses = AutoLinksUtils.extractAutoLinkGroupAddresses(datapoint);
            // This set comes from the catalog map and is trimmed in place by
            // dispatchGroupAddresses, so it ends up holding only addresses that are not yet on the
            // datapoint.
            Set<GroupAddress> autolinkGroupAddressesToAdd = groupAddressesFromCatalog.get(datapoint.getCatalogId());
            if (CollectionUtils.isNullOrEmpty(autolinkGroupAddressesToAdd)) {
                autolinkGroupAddressesToRemove.addAll(previousAutoLinkGroupAddresses);
            } else {
                //dispatch des adresses de Groupe à supprimer ou a ajouter.
                dispatchGroupAddresses(autolinkGroupAddressesToRemove, previousAutoLinkGroupAddresses, autolinkGroupAddressesToAdd);
            }
            // The result is true if at least one removal or addition succeeded on any datapoint.
            // The |= keeps the flag set once it is true.
            updateNeeded |= removeAutolinksGroupAddress(c, datapoint, autolinkGroupAddressesToRemove);
            updateNeeded |= addAutolinksGroupAddress(c, datapoint, autolinkGroupAddressesToAdd);
        }

        return updateNeeded;
    }

    /**
     * Ajoute les automatiques links.
     * 
     * @param filteredProducts
     *            Liste des produits energie manager séparé par leur type (MasterEnergyManager, SlaveEnergyManager, BAEnergyManager).
     * @param energyManagerType
     *            Type du energy manager.
     * @param newDiscoveredProducts
     *            liste des produits détectés
     */
    private void addAutomaticLinks(final Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts,
            final EnergyManagerProductMetaType energyManagerType, final Collection<Product> newDiscoveredProducts) {

        // Récupère la liste des liens à créer
        final Map<Integer, List<EnergyManagerEndPoint>> links = EnergyManagerUtils.getLinksToCreate(energyManagerType);

        // Sort s'il ni a pas d'EnergyManager de ce type
        if (CollectionUtils.isNullOrEmpty(filteredProducts.get(energyManagerType)) || links == null || links.isEmpty()) {
            return;
        }

        // Pour chaques EnergyManger de ce type
        for (Product product1 : filteredProducts.get(energyManagerType)) {
            createAutomaticLinksForProduct(filteredProducts, energyManagerType, links, product1, newDiscoveredProducts);
        }

    }

    private void createAutomaticLinksForProduct(final Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts, final EnergyManagerProductMetaType energyManagerType,
            final Map<Integer, List<EnergyManagerEndPoint>> linksToCreate, final Product product1, final Collection<Product> newDiscoveredProducts) {

        // Pour chaque channel de cet EnergyManager
        for (Integer channelIndex1 : linksToCreate.keySet()) {
            createAutomaticLinksForChannel(filteredProducts, energyManagerType, linksToCreate, product1, channelIndex1, newDiscoveredProducts);
        }
    }
    
    private void createAutomaticLinksForChannel(final Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts, final EnergyManagerProductMetaType energyManagerType,
            final Map<Integer, List<EnergyManagerEndPoint>> linksToCreate, final Product product1, final Integer channelIndex1,final Collection<Product> newDiscoveredProducts) {

     // Pour chaque point terminaux à connecter à ce channel
        for (EnergyManagerEndPoint endpoint : linksToCreate.get(channelIndex1)) {

            // Pour chaque produits du type point terminaux à connecter au channel courrant
            if (!CollectionUtils.isNullOrEmpty(filteredProducts.get(endpoint.getEnergyManagerType()))) {
                for (Product product2 : filteredProducts.get(endpoint.getEnergyManagerType())) {

                    // When the endpoint's type matches the energy manager being processed, the
                    // endpoint channel lives on the same product, so only the pairing where
                    // product2 is product1 is linked and every other product of that type is
                    // skipped.
                    if (energyManagerType.equals(endpoint.getEnergyManagerType())) {

                        // Pour un point terminal du même type, on ne connecte que les channels du même produit
                        if (product1.equals(product2)) {
                            createLink(product1, channelIndex1, product2, endpoint.getChannelIndex(),newDiscoveredProducts);
                        }
                        continue;
                    }

                    // connecte le channel aux point terminaux
                    createLink(product1, channelIndex1, product2, endpoint.getChannelIndex(),newDiscoveredProducts);
                }
            }
        }
    }

    /**
     * Mémorise temporairement le lien à créer dans une liste jusqu'à l'envoie sur le bus sur au travers de la méthode writeOnBus.
     * 
     * @param product1
     *            Product à une des extrémité du lien.
     * @param channelIndex1
     *            Channel Index du channel à une des extrémité du lien.
     * @param product2
     *            Product à l'autre extrémité du lien.
     * @param channelIndex2
     *            Channel Index du channel à l'autre extrémité du lien.
     * @param newProducts
     *            Liste des nouveaux produits détectés.
     */
    private void createLink(final Product product1, final Integer channelIndex1, final Product product2, final Integer channelIndex2,
            final Collection<Product> newProducts) {

        // Si l'un des partner du lien est nouveau.
        if (newProducts.contains(product1) || newProducts.contains(product2)) {

            // Récupère le channel de chaque produit
            Channel channelProduct1 = getChannelsByProductIdAndIndex(product1.getId(), channelIndex1);
            Channel channelProduct2 = getChannelsByProductIdAndIndex(product2.getId(), channelIndex2);

            // on sort si l'un des channel à linker est null
            if (channelProduct1 == null || channelProduct2 == null) {
                return;
            }

            // Les channel doivent etre croisés pour être connectés
            Long inputChannel = null;
            Long outputChannel = null;

            // Links are keyed by the input channel. Whichever channel reports isInput() becomes
            // the key and the other becomes the output, so the link is queued the same way
            // whichever product is passed first. Example: input 12 with output 40 gives the entry
            // 12 -> [40].
            if (channelProduct1.isInput()) {
                inputChannel = channelProduct1.getId();
                outputChannel = channelProduct2.getId();
            } else {
                inputChannel = channelProduct2.getId();
                outputChannel = channelProduct1.getId();
            }

            // Ajoute le lien à la liste des liabilités à créer
            List<Long> outputChannels = linksToCreate.get(inputChannel);
            // Several outputs can gather under one input. Duplicates are not filtered, so the same
            // pair queued twice appears twice in the list.
            if (outputChannels == null) {
                outputChannels = new ArrayList<Long>();
            }
            outputChannels.add(outputChannel);
            linksToCreate.put(inputChannel, outputChannels);
        }
    }

    /**
     * Ecrit l'entier de la liste des liens à créer sur le BUS.
     */
    private void writeOnBus() {

        // Entrée de map
        for (Map.Entry<Long, List<Long>> e : linksToCreate.entrySet()) {
            try {
                linkManager.createGroupLinks(Arrays.asList(e.getKey()), e.getValue());
            } catch (GroupLinkException ex) {
                logger.error("An error occurs when creating automatic links on product", ex);
            }
        }
    }

    /**
     * Methode interne permetant de recuperer le channel d'une entite physique via le productId et l'indice du channel dans le produit.
     * 
     * @param productId
     *            id du produit.
     * @param index
     *            indice du channel.
     * @return le channel.
     */
    private Channel getChannelsByProductIdAndIndex(final Long productId, final Integer index) {
        ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();

        Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(new Long[] { productId })).withIndexes(Arrays.asList(new Integer[] { index }))
                .build();

        Collection<Channel> channels = channelDAO.getChannels(filterDevice);

        // Returns null when no channel matches. If several match, the first one returned by the
        // iterator is used.
        if (CollectionUtils.isNullOrEmpty(channels)) {
            return null;
        }
        return channels.iterator().next();
    }
    
    // Splits the previous addresses into two groups. Those missing from the catalog set go into
    // the removal set, and those already present are taken out of the add set so they are not
    // added a second time. Example: previous {A,B} with catalog {B,C} gives remove {A} and add
    // {C}.
    private void dispatchGroupAddresses(Set<GroupAddress> autolinkGroupAddressesToRemove, Set<GroupAddress> previousAutoLinkGroupAddresses, Set<GroupAddress> autolinkGroupAddressesToAdd){
        for (GroupAddress groupAddress : previousAutoLinkGroupAddresses) {
            if(!autolinkGroupAddressesToAdd.contains(groupAddress)){
                autolinkGroupAddressesToRemove.add(groupAddress);
            }
            else{
                autolinkGroupAddressesToAdd.remove(groupAddress);
            }
        }
    }
    
    // Each address is removed separately. A failure is logged and the rest are still tried, and
    // true is returned if any one removal succeeded.
    private boolean removeAutolinksGroupAddress(Channel c, DataPoint datapoint, Set<GroupAddress> autolinkGroupAddressesToRemove){
        if(CollectionUtils.isNullOrEmpty(autolinkGroupAddressesToRemove)){
            return false;
        }
        boolean updateNeeded = false;
        for (GroupAddress g : autolinkGroupAddressesToRemove) {
            try {
                linkRequestManagerFactory.getLinkRequestManagerWithChannelPersistence().removeAddressFromDatapoint(g, c, datapoint);
                updateNeeded = true;
            } catch (AddressingException e) {
                logger.error(MessageFormat.format("An error occurs when trying to add automatic link group address ({0}) on datapoint {1} on channel {2}", g.toString(), datapoint
                        .getDptNumber().toString(), c.getIndex().toString()), e);
            }
        }
        return updateNeeded;
    }
    
    // Adds each address through the translating request manager. A failure is logged and skipped,
    // and true is returned if any one addition succeeded.
    private boolean addAutolinksGroupAddress(Channel c, DataPoint datapoint, Set<GroupAddress> setOfGroupAddressToAdd){
        if(CollectionUtils.isNullOrEmpty(setOfGroupAddressToAdd)){
            return false;
        }
        boolean updateNeeded = false;
        for (GroupAddress g : setOfGroupAddressToAdd) {
            try {
                linkRequestManagerFactory.getLinkRequestManagerWithChannelPersistence().addAddressToDatapointWithTranslation(c, datapoint, g, "addGroupAddress");
                updateNeeded = true;
            } catch (AddressingException e) {
                logger.error(MessageFormat.format("An error occurs when trying to add automatic link group address ({0}) on datapoint {1} on channel {2}", g.toString(), datapoint
                        .getDptNumber().toString(), c.getIndex().toString()), e);
            }
        }
        return updateNeeded;
    }
    
    /**
     * Set the {@link LinkManager} service.
     * 
     * @param linkManager
     *            The {@link LinkManager} to set.
     */
    protected void bindLinkManager(final LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    /**
     * Unset the {@link LinkManager} service.
     * 
     * @param manager
     *            The {@link LinkManager} to unset.
     */
    protected void unbindLinkManager(final LinkManager manager) {
        // The field is cleared only if the reference being unbound is the one currently held, so a
        // replacement bound first is not wiped out.
        if (linkManager == manager) {
            linkManager = null;
        }
    }

    /**
     * @param channelDAO
     *            the channelDAO to set
     */
    protected void bindChannelDAO(final ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * @param dao
     *            the channelDAO to unset
     */
    protected void unbindChannelDAO(final ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    /**
     * @param linkRequestManagerFactory
     *            linkRequestManagerFactory to set.
     */
    protected void bindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    /**
     * @param factory
     *            linkRequestManagerFactory to unset.
     */
    protected void unbindLinkRequestManagerFactory(LinkRequestManagerFactory factory) {
        if (linkRequestManagerFactory == factory) {
            linkRequestManagerFactory = null;
        }
    }

}
