package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.timer.TimerListener;

/**
 * Timer listener that checks the filter chains of a FilterConfigImpl and destroys the filter when the check says so.
 */
class TL implements TimerListener {
  FilterConfigImpl filter;

  TL(FilterConfigImpl filter) {
    this.filter = filter;
  }

  public void timer(int event) {
    boolean destroy = false;
    synchronized (FiltersManagerImpl.synch) {
      // Chain checks run under the filter manager's lock, but destroy is called outside it.
      destroy = FiltersManagerImpl.checkChains(this, event);
    }
    if (destroy) filter.filter.destroy();
  }
}
