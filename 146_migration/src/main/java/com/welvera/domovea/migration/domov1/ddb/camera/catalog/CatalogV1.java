package com.welvera.domovea.migration.domov1.ddb.camera.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The V1 camera catalog (ExDomusDevices): the camera models and the camera templates their URLs are built
 * from.
 */
@XmlRootElement(name = "ExDomusDevices")
public class CatalogV1 {

	/**
	 * These wrappers mirror the nested CameraModels/CameraModel and CameraTemplates/CameraTemplate
	 * elements. Either level may be null when its element is absent.
	 */
	@XmlElement(name = "CameraModels")
	private CameraModels cameraModels;

	@XmlElement(name = "CameraTemplates")
	private CameraTemplates cameraTemplates;

	public CameraModels getCameraModels() {
		return cameraModels;
	}

	public CameraTemplates getCameraTemplates() {
		return cameraTemplates;
	}

	/** The CameraModels element. */
	public static class CameraModels {
		@XmlElement(name = "CameraModel")
		private List<CameraModelV1> cameraModels;

		public List<CameraModelV1> getCameraModels() {
			return cameraModels;
		}
	}

	/** The CameraTemplates element. */
	public static class CameraTemplates {
		@XmlElement(name = "CameraTemplate")
		private List<CameraTemplateV1> cameraTemplates;

		public List<CameraTemplateV1> getCameraTemplates() {
			return cameraTemplates;
		}
	}
}
