/*
 * Runs restore() on each bound Restorable when state 100 arrives after state 20 has been seen.
 * Restorables join and leave at any time through the synchronized bind and unbind methods, which
 * share one copy-on-write set.
 */
package com.welvera.txa100.easy.dao.restore.impl;

import com.welvera.txa100.easy.dao.restore.Restorable;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class ServiceRestorer implements PlatformStateListener {

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
			bind = "bindRestorable", unbind = "unbindRestorable",
			referenceInterface = Restorable.class,
			policy = ReferencePolicy.DYNAMIC)
	private volatile Set<Restorable> restorables;

	private boolean hasBeenRestored;

	protected synchronized void bindRestorable(Restorable restorable) {
		if (this.restorables == null) {
			// Created lazily on first bind; a copy-on-write set lets stateChanged iterate while
			// bindings change, without locking.
			this.restorables = new CopyOnWriteArraySet<Restorable>();
		}

		this.restorables.add(restorable);
	}

	protected synchronized void unbindRestorable(Restorable restorable) {
		if (this.restorables != null) {
			this.restorables.remove(restorable);
		}
	}

	@Override
	public void stateChanged(int state) {
		if (state == 20) {
			this.hasBeenRestored = true;
		} else if (this.hasBeenRestored && this.restorables != null
				&& state == 100) {
			try {
				for (final Restorable restorable : this.restorables) {
					restorable.restore();
				}
			} finally {
				// Clearing in finally disarms even if a restore throws, so each pass needs a fresh
				// state 20; a second 100 alone does nothing.
				this.hasBeenRestored = false;
			}
		}
	}

	@Override
	public long getTimeout(int state) {
		return 0;
	}

}
