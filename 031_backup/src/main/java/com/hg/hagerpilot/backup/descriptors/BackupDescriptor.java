/*
 * Holds one backup's resource UID, name, filename, tags and timestamp, all fixed at construction.
 * The constructor rejects null or empty text fields and copies the tag set, and the tag getter
 * hands out a fresh copy, so no caller can alter the stored tags.
 */
package com.hg.hagerpilot.backup.descriptors;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

import java.util.HashSet;
import java.util.Set;

/**
 * Backup descriptor. Contains data about created backups.
 */
public class BackupDescriptor {
  private final String uidResource;
  private final String name;
  private final String filename;
  /**
   * Never null after construction, because a null argument becomes an empty set.
   */
  private final Set<String> tags;
  /**
   * No range check, so any long, including zero or a negative value, is accepted.
   */
  private final long timestamp;
  
  /**
   * Lists the parameter names in the same order as the constructor's parameters.
   */
  @Constructor({ "uidResource", "name", "filename", "tags", "timestamp" })
  public BackupDescriptor(String uidResource, String name, String filename, Set<String> tags, long timestamp) {
    // Only null and "" are rejected, so a blank string such as " " passes these checks.
    if (uidResource == null || uidResource.isEmpty()) {
      throw new IllegalArgumentException("'uidResource' can not be null neither empty.");
    }
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("'name' can not be null neither empty.");
    }
    if (filename == null || filename.isEmpty()) {
      throw new IllegalArgumentException("'filename' can not be null neither empty.");
    }
    this.uidResource = uidResource;
    this.name = name;
    this.filename = filename;
    // Copying means later changes to the caller's set do not reach this descriptor.
    this.tags = tags != null ? new HashSet<String>(tags) : new HashSet<String>();
    this.timestamp = timestamp;
  }
  
  @Description("UID resource item")
  public String getUidResource() {
    return this.uidResource;
  }

  @Description("Backup name")
  public String getName() {
    return this.name;
  }
  
  @Description("Backup filename")
  public String getFilename() {
    return this.filename;
  }
  
  @Description("Backup tags")
  public Set<String> getTags() {
    // A new copy on each call, so changing the result leaves the descriptor unchanged. The null
    // branch never runs, since the constructor always assigns a set.
    return this.tags != null ? new HashSet<String>(this.tags) : new HashSet<String>();
  }
  
  @Description("Backup timestamp")
  public long getTimestamp() {
    return this.timestamp;
  }
}
