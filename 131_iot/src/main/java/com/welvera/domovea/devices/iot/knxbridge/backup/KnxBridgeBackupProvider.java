/*
 * Saves and restores KNX bridge mappings as a zip stream for the backup service. backup reads
 * every Configuration of factory PID knx.protocol.bridge and writes one zip entry per
 * configuration, named by its index and holding one space-separated line. restore reads each line
 * of each entry back and hands it to addKnxBridgeConfiguration, which recreates the mapping
 * through KnxBridgeManager. restore also raises the hasBackupFile flag, which other components
 * read through hasBackupFile and clear with resetHasBackupFile.
 */
package com.welvera.domovea.devices.iot.knxbridge.backup;

import com.welvera.domovea.devices.iot.service.BackupProviderExtended;
import com.welvera.domovea.devices.iot.service.KnxBridgeManager;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Scanner;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service={BackupProvider.class, BackupProviderExtended.class}, property={"service.ranking:Integer=0"})
public class KnxBridgeBackupProvider implements BackupProvider, BackupProviderExtended {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Reference
	private ConfigurationAdmin configurationAdmin;

	@Reference
	private KnxBridgeManager knxBridgeManager;
	
	// Stays true from any restore call until resetHasBackupFile is called; backup does not change
	// it.
	private boolean hasBackupFile = false;
	
	@Override
	public void backup(OutputStream out) throws Exception {
		logger.debug("Starting backup of KNX Bridge configurations");
		
		List<String> ldapFilters = new ArrayList<String>();
		ldapFilters.add(LdapFilterUtils.stringEqual("service.factoryPid", "knx.protocol.bridge"));
		
		Configuration[] configurations = configurationAdmin.listConfigurations(LdapFilterUtils.stringWithOperatorAnd(ldapFilters));
		
		ZipOutputStream zos  = new ZipOutputStream(out);
		
		// ConfigurationAdmin.listConfigurations returns null, not an empty array, when nothing
		// matches the filter.
		if (configurations != null) {
			for(int i =0; i < configurations.length; i++) {
				ZipEntry ze = new ZipEntry(Integer.toString(i));
				zos.putNextEntry(ze);
				Dictionary<String, Object> properties = configurations[i].getProperties();
				// Only the first UID of functionalItemUIDList is written.
				String[] functionalItemUID = (String[]) properties.get("functionalItemUIDList");
				String[] functionalItemPropertyArg = (String[]) properties.get("functionalItemPropertyArg");
				StringJoiner sj = new StringJoiner(" ");
				sj.add((CharSequence) properties.get("knxGroupAddress")).
				   add((CharSequence) properties.get("knxDatapointType")).
				   add((CharSequence) properties.get("functionalItemProperty")).
				   add(functionalItemUID[0]);
				
				if (functionalItemPropertyArg != null) {
					// The last field records only whether functionalItemPropertyArg exists. The
					// joiner also puts a space before the newline, e.g. "1/1/20 1.001 isON
					// fim:domovea:123456_LIGHT true \n"; split in addKnxBridgeConfiguration drops
					// the trailing empty token, so the line still yields 5 fields.
					sj.add("true").add("\n");
					
				}
				else {
					sj.add("false").add("\n");
				}
				
				String conf = sj.toString();
				
				zos.write(conf.getBytes());
				zos.closeEntry();
			}
		}else {
			logger.warn("There is no knx bridge configuration");
		}
		// Closing the zip stream writes the archive's central directory and also closes out.
		zos.close();
		logger.debug("End of KNX Bridge configurations backup");
	}

	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		logger.info("Starting restore of KNX Bridge configurations");	
		
		boolean result = false;
		// The flag is raised before the null check, so even a call with a null stream counts as a
		// backup being present.
		hasBackupFile = true;
		if (in != null) {
			
			ZipInputStream zis  = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// The zip stream reports end of data at the end of the current entry, so each
				// Scanner reads only that entry's lines before getNextEntry moves on.
				Scanner sc = new Scanner(zis);
				while(sc.hasNextLine()) {
					addKnxBridgeConfiguration(sc.nextLine());
				}
			}
			result=true;
		}
		else {
			logger.warn("There is no inputStream");
		}
	
		logger.debug("End of KNX Bridge configurations restore");	
		return result;
	}

	@Override
	public String getDataVersion() {
		return "0.0.1";
	}
	
	private void addKnxBridgeConfiguration(String entry) {
		// Format : knx.group.address knx.datapointtype functional.item.property functional.item.uid is.operation
		// Example for switch operation : 1/1/20 1.001 isON fim:domovea:123456_LIGHT true
		// Example for switch property : 1/1/21 1.001 isOn fim:domovea:654231_LIGHT false
		
		String[] configuration = entry.split(" ");
		
		if (configuration.length == 5) 
		{
			String knxGroupAddress = configuration[0];
			String knxDatapointType = configuration[1];
			String functionalItemProperty = configuration[2];
			String functionalItemUID = configuration[3];
			// parseBoolean yields true only for "true" in any letter case; any other text makes
			// the line a property mapping.
			Boolean isOperation = Boolean.parseBoolean(configuration[4]);
			
			logger.debug("knxGroupAddress = {} , knxDatapointType = {} , functionalItemProperty = {} , functionalItemUID = {}",knxGroupAddress, knxDatapointType, functionalItemProperty, functionalItemUID);
			
			if(isOperation) {
				knxBridgeManager.addMappingKnxToFiOperation(knxGroupAddress, knxDatapointType, functionalItemUID, functionalItemProperty);
			}
			else {
				knxBridgeManager.addMappingKnxToFiProperty(knxGroupAddress, knxDatapointType, functionalItemUID, functionalItemProperty);
			}
		}
		else {
			// Malformed lines are skipped with only this debug message; an empty line, for
			// example, splits into one token.
			logger.debug("The Knx configurations isn't formatted properly. The actual configuration length is : {} and not 5", configuration.length);
		}
	}

	@Override
	public boolean hasBackupFile() {
		return hasBackupFile;
	}
	
	@Override
	public void resetHasBackupFile() {
		hasBackupFile = false;
	}
	
	
}
