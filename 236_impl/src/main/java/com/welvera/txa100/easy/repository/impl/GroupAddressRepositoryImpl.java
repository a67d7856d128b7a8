/*
 * Hands out, records and releases group addresses by keeping an ordered list of range-bound
 * repositories, each backed by a ContinuousTreeSetWithRange. activate must run first: it builds
 * four media/profile/mode repositories plus one supervision and one group supervision repository,
 * and every later call walks or indexes that list. Generation picks a repository by media type and
 * profile or, for supervision kinds, uses the dedicated field. Initialization, removal and release
 * instead find the owning repository by which range contains the numeric address. Public mutators
 * are synchronized on this instance.
 */
package com.welvera.txa100.easy.repository.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.model.ContinuousTreeSetWithRange;
import com.welvera.easy.common.model.Range;
import com.welvera.easy.groupaddress.constants.GroupAddressConstants;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(GroupAddressRepository.class)
@Component
public class GroupAddressRepositoryImpl implements GroupAddressRepository {

	/**
	 * Filled by activate in this order: TP ETS, TP EASY, RF FEC ETS, RF FEC EASY, supervision,
	 * group supervision. Range lookups return the first entry containing an address, so this order
	 * decides ownership wherever ranges overlap.
	 */
	protected List<GenericGroupAddressRepository> groupAddressRepositories = new ArrayList<GenericGroupAddressRepository>();

	/**
	 * Also held in the list; the field lets supervision generation and checks reach it directly.
	 * It stays null until activate.
	 */
	protected GenericGroupAddressRepository supervisionGroupAddressRepository;
	/**
	 * Used only by isInAutoLinksRange; no repository generates from or records addresses in this
	 * range.
	 */
	private Range<Integer> autoLinksRange = new Range<Integer>(GroupAddressConstants.AUTO_LINKS_GROUP_ADDRESS_LOWER_BOUND,
			GroupAddressConstants.AUTO_LINKS_GROUP_ADDRESS_UPPER_BOUND);

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@SuppressWarnings("boxing")
	@Activate
	protected void activate() {
		Range<Integer> rangeTPETS = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_TP_ETS_MODE,
				GroupAddressConstants.UPPER_BOUND_TP_ETS_MODE);
		Range<Integer> rangeTPEASY = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_TP_EASY_MODE,
				GroupAddressConstants.UPPER_BOUND_TP_EASY_MODE);
		Range<Integer> rangeRFFECETS = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_RF_ETS_MODE,
				GroupAddressConstants.UPPER_BOUND_RF_ETS_MODE);
		Range<Integer> rangeRFFECEASY = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_RF_EASY_MODE,
				GroupAddressConstants.UPPER_BOUND_RF_EASY_MODE);

		// The TP repositories have a null product profile, and isMatching treats that as matching
		// any profile.
		this.groupAddressRepositories
				.add(new SpecificGroupAddressRepository(MediaType.TP, null, true, 
						new ContinuousTreeSetWithRange(rangeTPETS)));
		this.groupAddressRepositories
				.add(new SpecificGroupAddressRepository(MediaType.TP, null, false, 
						new ContinuousTreeSetWithRange(rangeTPEASY)));
		this.groupAddressRepositories
				.add(new SpecificGroupAddressRepository(MediaType.RF, ProductProfile.FEC, true, 
						new ContinuousTreeSetWithRange(rangeRFFECETS)));
		this.groupAddressRepositories
				.add(new SpecificGroupAddressRepository(MediaType.RF, ProductProfile.FEC, false, 
						new ContinuousTreeSetWithRange(rangeRFFECEASY)));

		buildSupervisionGroupAddressRepository();

		buildGroupSupervisionGroupAddressRepository();
	}
	
	/**
	 * Set by activate; generateGroupSupervisionGroupAddress and isAGroupSupervisionGroupAddress
	 * read it without a null check, so they need activate to have run.
	 */
	private GenericGroupAddressRepository groupSupervisionGroupAddressRepository;

	private void buildGroupSupervisionGroupAddressRepository() {
		Range<Integer> rangeSupervision = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_GROUP_SUPERVISION,
				GroupAddressConstants.UPPER_BOUND_GROUP_SUPERVISION);
		this.groupSupervisionGroupAddressRepository = new GenericGroupAddressRepository(new ContinuousTreeSetWithRange(rangeSupervision));
		this.groupAddressRepositories.add(this.groupSupervisionGroupAddressRepository);
	}

	private void buildSupervisionGroupAddressRepository() {
		Range<Integer> rangeSupervision = new Range<Integer>(GroupAddressConstants.LOWER_BOUND_SUPERVISION,
				GroupAddressConstants.UPPER_BOUND_SUPERVISION);
		this.supervisionGroupAddressRepository = new GenericGroupAddressRepository(new ContinuousTreeSetWithRange(rangeSupervision));
		this.groupAddressRepositories.add(this.supervisionGroupAddressRepository);
	}

	@Deactivate
	protected void deactivate() {
		this.clear();
	}

	/**
	 * @return the groupAddressRepositories
	 */
	public List<GenericGroupAddressRepository> getGroupAddressRepositories() {
		return this.groupAddressRepositories;
	}

	@Override
	public synchronized void clear() {
		for (GenericGroupAddressRepository groupAddressRepo : this.groupAddressRepositories) {
			groupAddressRepo.clear();
			groupAddressRepo.clearInitList();
		}
	}

	/**
	 * Generates a new group address.
	 * 
	 * @param mediaType
	 * @param productProfile
	 * @param dataPointOffset
	 *            if not null, the address is this offset plus 1024
	 * @param serialNumber
	 *            If not null, the groupAddress generated will be an
	 *            ExtendedGroupAddress
	 * @return the new address
	 * @throws AddressingException
	 *             thrown if mediaType or productProfile is null, or if there
	 *             are no more group addresses available
	 */
	@SuppressWarnings("boxing")
	@Override
	public synchronized GroupAddress generateAddress(final MediaType mediaType,
			final ProductProfile productProfile, final Integer dataPointOffset, SerialNumber serialNumber)
			throws AddressingException {
		// Both checks run even when dataPointOffset is given, although that path uses neither
		// value.
		if (mediaType == null || productProfile == null) {
			throw new AddressingException(
					"Cannot get a new address from a null MediaType or ProductProfile.",
					AddressingExceptionCode.UNKNOWN_ERROR);
		} else {
			Integer generatedAddress = null;
			boolean isInstallationInETSMode = isInstallationInETSMode();
			// The offset path bypasses every repository, so nothing records the result; offset 5
			// gives 1029 on each call.
			if (dataPointOffset != null) {
				generatedAddress = dataPointOffset + 1024;
			} else {
				// isInstallationInETSMode returns false, so only the EASY repositories can match.
				// TP with any profile selects TP EASY. RF with FEC selects RF FEC EASY. RF with
				// another profile matches nothing, yielding null and then NO_FREE_ADDRESS.
				SpecificGroupAddressRepository specificGroupAddressRepository = getSpecificGroupAddressRepo(
						mediaType, productProfile, isInstallationInETSMode);
				generatedAddress = (specificGroupAddressRepository != null) ?
						specificGroupAddressRepository.generateNewAddress() : null;
			}
			if (generatedAddress == null) {
				throw new AddressingException(
						"Could not find an unused address.",
						AddressingExceptionCode.NO_FREE_ADDRESS);
			} else {
				// A serial number makes the result an ExtendedGroupAddress, which release, remove
				// and initialize later skip.
				if (serialNumber != null) {
					return new ExtendedGroupAddress(generatedAddress, serialNumber);
				} else {
					return new GroupAddress(generatedAddress);
				}
				
			}
		}
	}

	/**
	 * ETS mode is not supported.
	 * 
	 * @return always false
	 */
	private boolean isInstallationInETSMode() {
		return false;
	}

	/**
	 * Returns the first SpecificGroupAddressRepository in list order that matches; the plain
	 * supervision repositories are skipped by the instanceof test.
	 */
	private SpecificGroupAddressRepository getSpecificGroupAddressRepo(
			MediaType mediaType, ProductProfile productProfile, boolean isInstallationInETSMode) {
		SpecificGroupAddressRepository specificGroupAddressRepository;
		for (GenericGroupAddressRepository genericGroupAddressRepo : this.groupAddressRepositories) {
			if(genericGroupAddressRepo instanceof SpecificGroupAddressRepository) {
				specificGroupAddressRepository = (SpecificGroupAddressRepository)genericGroupAddressRepo;
				if (specificGroupAddressRepository.isMatching(mediaType, productProfile, 
						isInstallationInETSMode)) {
					return specificGroupAddressRepository;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized void initialize(Collection<GroupAddress> addresses, boolean clearRepository) {
		// A null or empty collection returns before anything else, so even clearRepository true
		// clears nothing.
		if (CollectionUtils.isNullOrEmpty(addresses)) {
			return;
		}

		// With clearRepository false, entries from earlier calls stay in the init lists and are
		// passed to initItems again.
		if (clearRepository) {
			clearInitListInGroupAddressRepositories();
		}

		for (GroupAddress groupAddress : addresses) {
			initializeGroupAddress(groupAddress);
		}

		// Every repository is initialized with the same flag, including those whose init list
		// received nothing this call.
		initGroupAddressRepositories(clearRepository);
	}

	/**
	 * Null and extended addresses are skipped, and an address in no repository range is dropped
	 * without logging.
	 */
	protected void initializeGroupAddress(final GroupAddress groupAddress) {
		if (isReleasable(groupAddress)) {
			int address = groupAddress.getAddress();
			GenericGroupAddressRepository groupAddressRepo = getGroupAddressRepository(address);
			if (groupAddressRepo != null) {
				groupAddressRepo.addToInitList(address);
			}
		}
	}

	private void clearInitListInGroupAddressRepositories() {
		for (GenericGroupAddressRepository groupAddressRepo : this.groupAddressRepositories) {
			groupAddressRepo.clearInitList();
		}
	}

	private void initGroupAddressRepositories(boolean clearRepository) {
		for (GenericGroupAddressRepository groupAddressRepo : this.groupAddressRepositories) {
			groupAddressRepo.initialize(clearRepository);
		}
	}

	/**
	 * Scans in list order and returns the first repository whose range contains the address, or
	 * null if none does.
	 */
	private GenericGroupAddressRepository getGroupAddressRepository(int groupAddress) {
		for (GenericGroupAddressRepository groupAddressRepo : this.groupAddressRepositories) {
			Range<Integer> range = groupAddressRepo.getRange();
			if (range != null && range.contains(groupAddress)) {
				return groupAddressRepo;
			}
		}
		return null;
	}

	@Override
	public synchronized void remove(final Link link) {
		if (link == null) {
			this.logger.error("Cannot remove a null link.");
		} else {
			// Each side is handled on its own; a null one only logs an error, and the other is
			// still removed.
			remove(link.getInputGroupAddress());
			remove(link.getOutputGroupAddress());
		}
	}

	/**
	 * Removes the address from the repository
	 *
	 * @param address
	 */
	private void remove(final GroupAddress address) {
		if (address == null) {
			this.logger.error("Cannot remove a null address.");
		} else {
			// Extended addresses are ignored silently, and so is a plain address that lies in no
			// repository range.
			if (!(address instanceof ExtendedGroupAddress)) {
				int addressInt = address.getAddress();
				final GenericGroupAddressRepository groupAddressRepository = this.getGroupAddressRepository(addressInt);
				if (groupAddressRepository != null) {
					groupAddressRepository.remove(addressInt);
				}
			}
		}
	}

	/**
	 * @return true if all group address repositories are empty
	 */
	@Override
	public boolean isGroupAddressEmpty() {
		// ANDs the emptiness of all sets, so one non-empty repository makes the result false.
		boolean isEmpty = true;
		for (GenericGroupAddressRepository groupAddressRepo : this.groupAddressRepositories) {
            isEmpty &= groupAddressRepo.getContinuousTreeSetWithRange().isEmpty();
        }
		return isEmpty;
	}

	@Override
	public synchronized GroupAddress generateSupervisionGroupAddress() throws AddressingException {
		// Draws only from the supervision range, with no media type or profile involved; this
		// relies on activate having set the field.
		Integer generatedAddress = this.supervisionGroupAddressRepository.generateNewAddress();
		if (generatedAddress == null) {
			throw new AddressingException(
					"Could not find an unused address.",
					AddressingExceptionCode.NO_FREE_ADDRESS);
		} else {
			return new GroupAddress(generatedAddress, TypeGroupAddress.SUPERVISION);
		}
	}

	/**
	 * Indicates if the group address is a supervision address
	 * @param groupAddress 
	 * @return true if the group address is a supervision address, false otherwise
	 */
	@Override
	public boolean isASupervisionGroupAddress(GroupAddress groupAddress) {
		// Only tests the range bounds; it does not check whether this repository issued the
		// address.
		return groupAddress != null && supervisionGroupAddressRepository.isInRange(Integer.valueOf(groupAddress.getAddress()));
	}
	
	@Override
	public synchronized GroupAddress generateGroupSupervisionGroupAddress() throws AddressingException {
		Integer generatedAddress = this.groupSupervisionGroupAddressRepository.generateNewAddress();
		if (generatedAddress == null) {
			throw new AddressingException(
					"Could not find an unused group supervision address.",
					AddressingExceptionCode.NO_FREE_ADDRESS);
		} else {
			return new GroupAddress(generatedAddress, TypeGroupAddress.GROUP_SUPERVISION);
		}
	}
	
	/**
	 * Indicates if the group address is a group supervision address
	 * @param groupAddress 
	 * @return true if the group address is a group supervision address, false otherwise
	 */
	@Override
	public boolean isAGroupSupervisionGroupAddress(GroupAddress groupAddress) {
		return groupAddress != null && groupSupervisionGroupAddressRepository.isInRange(Integer.valueOf(groupAddress.getAddress()));
	}
	
	/**
	 * Same lookup as remove, but it also skips null addresses and logs at info level when no
	 * repository covers the address.
	 */
	private void releaseGroupAddress(GroupAddress groupAddress) {
		if (isReleasable(groupAddress)) {
			GenericGroupAddressRepository repo = getGroupAddressRepository(groupAddress.getAddress());
			if (repo != null) {
				repo.remove(groupAddress.getAddress());
			} else {
				this.logger.info("No group address repository found for address " + groupAddress.toString());
			}

		}
	}

	private boolean isReleasable(GroupAddress groupAddress) {
		return groupAddress != null && !(groupAddress instanceof ExtendedGroupAddress);
	}
	
	@Override
	public synchronized void releaseGroupAddresses(GroupAddress... groupAddresses) {
		// Null or empty varargs do nothing; null elements inside the array are filtered by
		// isReleasable.
		if (groupAddresses != null && groupAddresses.length > 0) {
			for (GroupAddress groupAddress : groupAddresses) {
				releaseGroupAddress(groupAddress);
			}
		}
	}

	@Override
	public boolean isInAutoLinksRange(GroupAddress groupAddress) {
		// Tests only the numeric address against the fixed auto-links bounds.
		return this.autoLinksRange.contains(groupAddress.getAddress());
	}
}
