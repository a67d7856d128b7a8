/*
 * Holds one SourcePropertyChangeTaskPool and one SourcePropertyExceptionOccurredTaskPool, each
 * created with the manager and returned by its getter, so every caller of one manager shares the
 * same two pools.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

public class MappingPoolManager {

  private SourcePropertyChangeTaskPool sourcePropertyChangeTaskPool = new SourcePropertyChangeTaskPool();

  private SourcePropertyExceptionOccurredTaskPool sourcePropertyExceptionOccurredTaskPool
    = new SourcePropertyExceptionOccurredTaskPool();


  public MappingPoolManager() {
  }


  public SourcePropertyChangeTaskPool getSourcePropertyChangeTaskPool() {
    return sourcePropertyChangeTaskPool;
  }

  public SourcePropertyExceptionOccurredTaskPool getSourcePropertyExceptionOccurredTaskPool() {
    return sourcePropertyExceptionOccurredTaskPool;
  }

}
