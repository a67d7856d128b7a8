/*
 * Mutable value object describing a scene by group id, scene id, transition time, name and
 * extension field sets. compareTo orders two scenes field by field. It also matches a scene
 * against a property map holding any subset of the PROPERTY_ keys, so the map acts as a partial
 * query. equals delegates to compareTo. hashCode covers the scalar fields and the name but not the
 * field sets, which still fits equals between scenes, since equal scenes share every hashed value.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import java.util.Map;

@Deprecated
public class ZigBeeScene implements Comparable 
{

  /**
   * <br>Type: Integer
   */
  public static final String PROPERTY_GROUP_ID = "groupId";

  /**
   * <br>Type: Integer
   */
  public static final String PROPERTY_SCENE_ID = "sceneId";

  /**
   * <br>Type: Integer
   */
  public static final String PROPERTY_TRANSITION_TIME = "transitionTime";

  /**
   * <br>Type: String
   */
  public static final String PROPERTY_SCENE_NAME = "sceneName";

  /**
   * <br>Type: ExtensionFieldSet[1..*]
   */
  public static final String PROPERTY_EXTENSION_FIELD_SETS = "extensionFieldSets";

  private int groupId;

  private int sceneId;

  private int transitionTime;

  private String sceneName;

  private ExtensionFieldSet[] extensionFieldSets;

  public ZigBeeScene(int groupId, int sceneId, int transitionTime, String sceneName, ExtensionFieldSet[] extensionFieldSets)
  {
    this.groupId = groupId;
    this.sceneId = sceneId;
    this.transitionTime = transitionTime;
    this.sceneName = sceneName;
    this.extensionFieldSets = extensionFieldSets;
  }

  /**
   * This constructor leaves sceneName and extensionFieldSets null and the ints at zero. Both
   * references must be set before compareTo runs, because it dereferences them directly.
   */
  public ZigBeeScene()
  {
  }

  public int getGroupId()
  {
    return groupId;
  }

  public void setGroupId(int groupId)
  {
    this.groupId = groupId;
  }

  public int getSceneId()
  {
    return sceneId;
  }

  public void setSceneId(int sceneId)
  {
    this.sceneId = sceneId;
  }

  public int getTransitionTime()
  {
    return transitionTime;
  }

  public void setTransitionTime(int transitionTime)
  {
    this.transitionTime = transitionTime;
  }

  public String getSceneName()
  {
    return sceneName;
  }

  public void setSceneName(String sceneName)
  {
    this.sceneName = sceneName;
  }

  public ExtensionFieldSet[] getExtensionFieldSets()
  {
    return extensionFieldSets;
  }

  public void setExtensionFieldSets(ExtensionFieldSet[] extensionFieldSets)
  {
    this.extensionFieldSets = extensionFieldSets;
  }

  public int compareTo(Object other)
  {
    if (other instanceof Map)
    {
      Map map = (Map)other;
        // Only keys present in the map are checked, in the order groupId, sceneId, sceneName,
        // transitionTime, field sets, and the first difference decides. Example: a scene with
        // groupId 1 and sceneId 3 against {groupId=1, sceneId=5} passes the group step and returns
        // a negative value at the sceneId step. An empty map matches every scene.
        int cmp = 0;

        if (map.containsKey(PROPERTY_GROUP_ID))
        {
          cmp = Integer.compare(getGroupId(), (Integer) map.get(PROPERTY_GROUP_ID));
          if (cmp != 0)
            return cmp;
        }

        if (map.containsKey(PROPERTY_SCENE_ID))
        {
          cmp = Integer.compare(getSceneId(), (Integer) map.get(PROPERTY_SCENE_ID));
          if (cmp != 0)
            return cmp;
        }

        if (map.containsKey(PROPERTY_SCENE_NAME))
        {
          cmp = getSceneName().compareTo((String) map.get(PROPERTY_SCENE_NAME));
          if (cmp != 0)
            return cmp;
        }

        if (map.containsKey(PROPERTY_TRANSITION_TIME))
        {
          cmp = Integer.compare(getTransitionTime(), (Integer) map.get(PROPERTY_TRANSITION_TIME));
          if (cmp != 0)
            return cmp;
        }

        // Field sets compare by array length first, so with lengths 2 and 3 the result is -1
        // whatever the contents. Equal lengths then compare element by element through
        // ExtensionFieldSet.compareTo.
        if (map.containsKey(PROPERTY_EXTENSION_FIELD_SETS))
        {
          ExtensionFieldSet[] argExtFieldSets = (ExtensionFieldSet[])map.get(PROPERTY_EXTENSION_FIELD_SETS);
          if (getExtensionFieldSets().length > argExtFieldSets.length)
            return 1;
          if (getExtensionFieldSets().length < argExtFieldSets.length)
            return -1;

          for (int i = 0; i < getExtensionFieldSets().length; i++)
          {
            cmp = getExtensionFieldSets()[i].compareTo(argExtFieldSets[i]);
            if (cmp != 0)
              return cmp;
          }
        }

        // Returning here skips the toString fallback.
        return 0;
    }
    else if (other instanceof ZigBeeScene)
    {
        ZigBeeScene scene = (ZigBeeScene)other;
        
        int cmp = 0;
        // Same field order as the map branch, but every field is compared. This means sceneName
        // and extensionFieldSets must be non-null on both scenes.
        cmp = Integer.compare(getGroupId(), scene.getGroupId());
        if (cmp != 0)
          return cmp;

        cmp = Integer.compare(getSceneId(), scene.getSceneId());
        if (cmp != 0)
          return cmp;

        cmp = getSceneName().compareTo(scene.getSceneName());
        if (cmp != 0)
          return cmp;

        cmp = Integer.compare(getTransitionTime(), scene.getTransitionTime());
        if (cmp != 0)
          return cmp;

        ExtensionFieldSet[] argExtFieldSets = scene.getExtensionFieldSets();
        if (getExtensionFieldSets().length > argExtFieldSets.length)
          return 1;
        if (getExtensionFieldSets().length < argExtFieldSets.length)
          return -1;

        for (int i = 0; i < getExtensionFieldSets().length; i++)
        {
          cmp = getExtensionFieldSets()[i].compareTo(argExtFieldSets[i]);
          if (cmp != 0)
            return cmp;
        }

        return 0;
    }

    // Any other type compares by toString text, which leaves out the extension field sets.
    return toString().compareTo(other.toString());
  }

  @Override
  public boolean equals(Object other)
  {
    // Null is never equal. A map can also count as equal when all the keys it holds match.
    return other == null ? false : (compareTo(other) == 0);
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    
    result = 31 * result + groupId;
    
    result = 31 * result + sceneId;
    
    result = 31 * result + transitionTime;
    
    // Extension field sets are not hashed. Calling a setter changes the hash of an instance
    // already stored in a hash-based collection.
    result = 31 * result + (sceneName == null ? 0 : sceneName.hashCode());
    
    
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder buff = new StringBuilder(11 * 20);

    buff.append('[');
    buff.append("groupId=");
    buff.append(groupId);

    buff.append(", sceneId=");
    buff.append(sceneId);

    buff.append(", transitionTime=");
    buff.append(transitionTime);

    buff.append(", sceneName=");
    buff.append(sceneName);

    buff.append(']');

    return buff.toString();
  }

}
