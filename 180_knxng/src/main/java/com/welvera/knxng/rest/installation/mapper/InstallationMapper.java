/*
 * Converts installation data in both directions between the persistence entities and the REST
 * DTOs, field by field, with no state shared between calls. The two top-level methods hand the
 * customer (and through it the address), the journal and the file list to the smaller per-type
 * methods below. Dates are turned between DateTime and String through DateTimeMapper. Each
 * single-object method returns null for null input. Each list method returns an empty list for
 * null input, keeps the order and element count, and maps null elements to null.
 */
package com.welvera.knxng.rest.installation.mapper;

import com.welvera.knxng.rest.installation.dto.AddressDTO;
import com.welvera.knxng.rest.installation.dto.CustomerDTO;
import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.InstallationFileDTO;
import com.welvera.knxng.rest.installation.dto.JournalEntryDTO;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationFile;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Mapper to map between {@link Installation} and {@link InstallationDTO}.
 *
 */
public class InstallationMapper {

	/**
	 * Builds a new entity from the DTO. The DTO's id is not copied, so the result carries only the
	 * descriptive fields, dates, customer, files and journal.
	 */
	public Installation installationDTOToInstallation(InstallationDTO installationDTO) {
	    if ( installationDTO == null ) {
	        return null;
	    }

	    Installation installation = new Installation();

	    installation.setCurrent(installationDTO.getCurrent());
	    installation.setName( installationDTO.getName() );
	    installation.setProjectNumber( installationDTO.getProjectNumber() );
	    installation.setCustomer( customerDTOToCustomer( installationDTO.getCustomer() ) );
	    // The file and journal lists are mapped element by element into newly built lists, so the
	    // entity shares no list instance with the DTO.
	    if ( installationDTO.getFiles() != null ) {
	        installation.setFiles( installationFileDTOsToInstallationFiles( installationDTO.getFiles() ) );
	    }
	    if ( installationDTO.getJournal() != null ) {
	        installation.setJournal( journalEntryDTOsToJournalEntrys( installationDTO.getJournal() ) );
	    }
	    installation.setDescription( installationDTO.getDescription() );
	    installation.setCreationDate( DateTimeMapper.asDateTime( installationDTO.getCreationDate() ) );
	    installation.setModificationDate( DateTimeMapper.asDateTime( installationDTO.getModificationDate() ) );
	    installation.setEndDate( DateTimeMapper.asDateTime( installationDTO.getEndDate() ) );
	    installation.setImportDate( DateTimeMapper.asDateTime( installationDTO.getImportDate() ) );
	    installation.setPasswordEnabled( installationDTO.getPasswordEnabled() );
	    // The two export dates go through Joda's DateTime.parse rather than DateTimeMapper, and
	    // only when non-null. When a date is absent, its setter is not called at all.
	    if (installationDTO.getLastExportDate()!=null) {
	        installation.setLastExportDate(DateTime.parse(installationDTO.getLastExportDate()));
	    }
	    if (installationDTO.getLastExportDateDomovea()!=null) {
	        installation.setLastExportDateDomovea(DateTime.parse(installationDTO.getLastExportDateDomovea()));
	    }
	    

	    return installation;
	}

	/**
	 * Builds a DTO from the entity, the reverse of installationDTOToInstallation except that the
	 * id is carried here.
	 */
	public InstallationDTO installationToInstallationDTO(Installation installation) {
	    if ( installation == null ) {
	        return null;
	    }

	    InstallationDTO installationDTO = new InstallationDTO();

	    installationDTO.setCurrent(installation.getCurrent());
	    // The id is turned into its String form, for example an id of 42 becomes "42". When the
	    // entity has no id, the DTO's id stays null.
	    if ( installation.getId() != null ) {
	        installationDTO.setId( String.valueOf( installation.getId() ) );
	    }
	    installationDTO.setName( installation.getName() );
	    installationDTO.setDescription( installation.getDescription() );
	    installationDTO.setCreationDate( DateTimeMapper.asString( installation.getCreationDate() ) );
	    installationDTO.setModificationDate( DateTimeMapper.asString( installation.getModificationDate() ) );
	    installationDTO.setEndDate( DateTimeMapper.asString( installation.getEndDate() ) );
	    installationDTO.setImportDate( DateTimeMapper.asString( installation.getImportDate() ) );
	    installationDTO.setProjectNumber( installation.getProjectNumber() );
	    installationDTO.setPasswordEnabled( installation.getPasswordEnabled() );
	    installationDTO.setCustomer( customerToCustomerDTO( installation.getCustomer() ) );
	    // When the entity's journal or file list is null, the setter is skipped and the DTO keeps
	    // its initial empty list. So the DTO built here never holds a null list.
	    if ( installation.getJournal() != null ) {
	        installationDTO.setJournal( journalEntrysToJournalEntryDTOs( installation.getJournal() ) );
	    }
	    if ( installation.getFiles() != null ) {
	        installationDTO.setFiles( installationFilesToInstallationFileDTOs( installation.getFiles() ) );
	    }
	    // Unlike the inbound direction, both export dates are always set here through
	    // DateTimeMapper, including when the entity holds null.
	    installationDTO.setLastExportDate(DateTimeMapper.asString(installation.getLastExportDate()));
	    installationDTO.setLastExportDateDomovea(DateTimeMapper.asString(installation.getLastExportDateDomovea()));

	    return installationDTO;
	}

	/**
	 * A null input gives an empty list rather than null. Otherwise each installation is converted
	 * in order, so the result has the same size and positions, with null entries staying null.
	 */
	public List<InstallationDTO> installationsToInstallationDTOs(List<Installation> installations) {
	    if ( installations == null ) {
	        return new ArrayList<InstallationDTO>();
	    }

	    List<InstallationDTO> list = new ArrayList<InstallationDTO>();
	    for ( Installation installation : installations ) {
	        list.add( installationToInstallationDTO( installation ) );
	    }

	    return list;
	}

	/**
	 * Copies name, email and phone number and converts the nested address. A customer without an
	 * address yields a DTO whose address is null.
	 */
	public CustomerDTO customerToCustomerDTO(Customer customer) {
	    if ( customer == null ) {
	        return null;
	    }

	    CustomerDTO customerDTO = new CustomerDTO();

	    customerDTO.setName( customer.getName() );
	    customerDTO.setAddress( addressToAddressDTO( customer.getAddress() ) );
	    customerDTO.setEmail( customer.getEmail() );
	    customerDTO.setPhoneNumber( customer.getPhoneNumber() );

	    return customerDTO;
	}

	/**
	 * Mirror of customerToCustomerDTO, rebuilding the nested address through addressDTOToAddress.
	 */
	public Customer customerDTOToCustomer(CustomerDTO customerDTO) {
	    if ( customerDTO == null ) {
	        return null;
	    }

	    Customer customer = new Customer();

	    customer.setName( customerDTO.getName() );
	    customer.setAddress( addressDTOToAddress( customerDTO.getAddress() ) );
	    customer.setEmail( customerDTO.getEmail() );
	    customer.setPhoneNumber( customerDTO.getPhoneNumber() );

	    return customer;
	}

	/**
	 * Copies the first and second fields, the postal code and the city one to one.
	 */
	public AddressDTO addressToAddressDTO(Address address) {
	    if ( address == null ) {
	        return null;
	    }

	    AddressDTO addressDTO = new AddressDTO();

	    addressDTO.setFirst( address.getFirst() );
	    addressDTO.setSecond( address.getSecond() );
	    addressDTO.setPostalCode( address.getPostalCode() );
	    addressDTO.setCity( address.getCity() );

	    return addressDTO;
	}

	public Address addressDTOToAddress(AddressDTO addressDTO) {
	    if ( addressDTO == null ) {
	        return null;
	    }

	    Address address = new Address();

	    address.setFirst( addressDTO.getFirst() );
	    address.setSecond( addressDTO.getSecond() );
	    address.setPostalCode( addressDTO.getPostalCode() );
	    address.setCity( addressDTO.getCity() );

	    return address;
	}

	/**
	 * Only the date needs conversion, from DateTime to String via DateTimeMapper; the comment text
	 * is copied as is.
	 */
	public JournalEntryDTO journalEntryToJournalEntryDTO(JournalEntry journalEntry) {
	    if ( journalEntry == null ) {
	        return null;
	    }

	    JournalEntryDTO journalEntryDTO = new JournalEntryDTO();

	    journalEntryDTO.setDate( DateTimeMapper.asString( journalEntry.getDate() ) );
	    journalEntryDTO.setComments( journalEntry.getComments() );

	    return journalEntryDTO;
	}

	public JournalEntry journalEntryDTOToJournalEntry(JournalEntryDTO journalEntryDTO) {
	    if ( journalEntryDTO == null ) {
	        return null;
	    }

	    JournalEntry journalEntry = new JournalEntry();

	    journalEntry.setComments( journalEntryDTO.getComments() );
	    journalEntry.setDate( DateTimeMapper.asDateTime( journalEntryDTO.getDate() ) );

	    return journalEntry;
	}

	/**
	 * Same contract as the other list methods: null in, empty list out. For example, two entries
	 * where the second is null give a two-element list whose second element is null.
	 */
	public List<JournalEntryDTO> journalEntrysToJournalEntryDTOs(List<JournalEntry> journalEntries) {
	    if ( journalEntries == null ) {
	        return new ArrayList<JournalEntryDTO>();
	    }

	    List<JournalEntryDTO> list = new ArrayList<JournalEntryDTO>();
	    for ( JournalEntry journalEntry : journalEntries ) {
	        list.add( journalEntryToJournalEntryDTO( journalEntry ) );
	    }

	    return list;
	}

	/**
	 * Inbound counterpart of journalEntrysToJournalEntryDTOs, with the same null and ordering
	 * rules.
	 */
	public List<JournalEntry> journalEntryDTOsToJournalEntrys(List<JournalEntryDTO> journalEntryDTOs) {
	    if ( journalEntryDTOs == null ) {
	        return new ArrayList<JournalEntry>();
	    }

	    List<JournalEntry> list = new ArrayList<JournalEntry>();
	    for ( JournalEntryDTO journalEntryDTO : journalEntryDTOs ) {
	        list.add( journalEntryDTOToJournalEntry( journalEntryDTO ) );
	    }

	    return list;
	}

	/**
	 * Name, description and size are copied directly; only the import date is converted to a
	 * String.
	 */
	public InstallationFileDTO installationFileToInstallationFileDTO(InstallationFile installationFile) {
	    if ( installationFile == null ) {
	        return null;
	    }

	    InstallationFileDTO installationFileDTO = new InstallationFileDTO();

	    installationFileDTO.setName( installationFile.getName() );
	    installationFileDTO.setDescription( installationFile.getDescription() );
	    installationFileDTO.setSize( installationFile.getSize() );
	    installationFileDTO.setImportDate( DateTimeMapper.asString( installationFile.getImportDate() ) );

	    return installationFileDTO;
	}

	/**
	 * The import date string is turned back into a DateTime through DateTimeMapper; the other
	 * three fields are copied.
	 */
	public InstallationFile installationFileDTOToInstallationFile(InstallationFileDTO installationFileDTO) {
	    if ( installationFileDTO == null ) {
	        return null;
	    }

	    InstallationFile installationFile = new InstallationFile();

	    installationFile.setName( installationFileDTO.getName() );
	    installationFile.setDescription( installationFileDTO.getDescription() );
	    installationFile.setSize( installationFileDTO.getSize() );
	    installationFile.setImportDate( DateTimeMapper.asDateTime( installationFileDTO.getImportDate() ) );

	    return installationFile;
	}

	/**
	 * Used by installationDTOToInstallation. It returns a new list even when given null, so the
	 * entity never receives null from here.
	 */
	public List<InstallationFile> installationFileDTOsToInstallationFiles(List<InstallationFileDTO> installationFileDTOs) {
	    if ( installationFileDTOs == null ) {
	        return new ArrayList<InstallationFile>();
	    }

	    List<InstallationFile> list = new ArrayList<InstallationFile>();
	    for ( InstallationFileDTO installationFileDTO : installationFileDTOs ) {
	        list.add( installationFileDTOToInstallationFile( installationFileDTO ) );
	    }

	    return list;
	}

	/**
	 * Used by installationToInstallationDTO to fill the DTO's file list, keeping the entity's
	 * order.
	 */
	public List<InstallationFileDTO> installationFilesToInstallationFileDTOs(List<InstallationFile> installationFiles) {
	    if ( installationFiles == null ) {
	        return new ArrayList<InstallationFileDTO>();
	    }

	    List<InstallationFileDTO> list = new ArrayList<InstallationFileDTO>();
	    for ( InstallationFile installationFile : installationFiles ) {
	        list.add( installationFileToInstallationFileDTO( installationFile ) );
	    }

	    return list;
	}
}
