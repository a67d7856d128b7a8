package com.welvera.knx.system.api;

import com.welvera.easy.installation.model.MediaState;
import com.welvera.easy.product.model.MediaType;
import com.welvera.knx.system.api.abstractclasses.AbstractKnxEntity;

/**
 * Defines a media.
 */
public class Media extends AbstractKnxEntity {

  /**
   * Left at zero by the no-argument constructor, a value MediaValidator's positivity check is
   * meant to reject.
   */
  private long id;
  private MediaType mediaType;
  private MediaState mediaState;

  /**
   * Basic configuration of a media.
   */
  public Media() {
    // Entity name shared by every Media.
    super("media");
  }

  /**
   * Define a media with an ID, its type and its state.
   *
   * @param id the media id.
   * @param mediaType the media type.
   * @param mediaState the media state.
   */
  public Media(long id, MediaType mediaType, MediaState mediaState) {
    // Sets the entity name first. The fields are then assigned without checks, and MediaValidator
    // checks only the id.
    this();
    this.id = id;
    this.mediaType = mediaType;
    this.mediaState = mediaState;
  }

  public long getId() {
    return id;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public MediaState getMediaState() {
    return mediaState;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setMediaType(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public void setMediaState(MediaState mediaState) {
    this.mediaState = mediaState;
  }


}
