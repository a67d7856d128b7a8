package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.ResourceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.service.resolver.ResolveContext;

/**
 * Provides utility methods for getting information about some resolver state.
 */
public final class ResolverUtil {

	/**
	 * It's a utility class and cannot be instantiated.
	 */
	private ResolverUtil() {
	}

	/**
	 * Collects only the keys, in the map's iteration order; values are ignored, so any map keyed
	 * by resource can be passed.
	 */
	private static List<Resource> toList(final Map<Resource, ?> resources) {
		List<Resource> all = new ArrayList<Resource>(resources.size());

		for (Iterator<Resource> it = resources.keySet().iterator(); it
				.hasNext();) {
			all.add(it.next());
		}
		return all;
	}

	/**
	 * Returns list of {@link Resource resources} that are dependent to the
	 * specified resolve results data. This method converts resolve results data
	 * into list of {@link Resource resources}.
	 * 
	 * @param resolveSolution
	 *            map representing resolve results data
	 * @return list of {@link Resource resources} that are dependent to the
	 *         resolve result data represented by resolveSolution, or an empty
	 *         list if resolveSolution is <code>null</code>.
	 * 
	 * @see Resolver#resolve(ResolveContext)
	 */
	public static List<Resource> getDependentResources(
			final Map<Resource, List<Wire>> resolveSolution) {
		if (resolveSolution == null) {
			return new ArrayList<Resource>(0);
		}

		// Used as a set: each resource appears once even if it is both a solution key and a
		// provider of several wires.
		Map<Resource, Boolean> resources = new HashMap<Resource, Boolean>(
				resolveSolution.size());
		Iterator<Map.Entry<Resource, List<Wire>>> it = resolveSolution
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Resource, List<Wire>> entry = it.next();
			Resource resource = entry.getKey();
			resources.put(resource, Boolean.TRUE);

			List<Wire> wires = entry.getValue();
			// A resource with no wires still counts as dependent; only its providers are skipped.
			if (wires == null) {
				continue;
			}
			Iterator<Wire> wireIt = wires.iterator();
			while (wireIt.hasNext()) {
				Wire w = wireIt.next();
				resources.put(w.getProvider(), Boolean.TRUE);
			}
		}
		return toList(resources);
	}

	/**
	 * Given a list of resources the method resolves them and returns full list
	 * of resolved resources - including the provided list.
	 * <p>
	 * All the provided resources are treated as mandatory (each of them must be
	 * resolved).
	 * 
	 * @param context
	 *            The bundle context whose bundles to be used for the resolve
	 *            process. May be <code>null</code>. In that case all the
	 *            providers are taken from the resolver resources.
	 * @param toResolve
	 *            full list of mandatory resources; if <code>null</code> an
	 *            empty list is returned
	 * @return full list of all the resources that are needed to get all the
	 *         provided capabilities from toResolve list resolved.
	 *         The method may return <code>null</code> if the earlier stated
	 *         condition is not met.
	 */
	public static List<Resource> getAllDependencies(final BundleContext context,
			final List<Resource> toResolve) {
		// Returns early so that no resolve context is built for a null list.
		if (toResolve == null) {
			return new ArrayList<Resource>(0);
		}

		return getAllDependencies(new DefaultResolveContext(context, toResolve,
				null));
	}

	/**
	 * Returns full list of all the resources that are needed to get:
	 * <ul>
	 * <li>all the mandatory provided capabilities from toResolve list resolved</li>
	 * <li>all the optional resources that can be resolved</li>
	 * </ul>
	 * If the provided list of mandatory resources contains at least one
	 * resource that cannot be resolved the method will return <code>null</code>
	 * . In case the provided list of optional resources is not
	 * <code>null</code> the method will resolve all the resources that can be
	 * resolved and will ignore those that cannot be resolved.
	 * 
	 * @param context
	 *            The bundle context whose bundles to be used for the resolve
	 *            process. May be <code>null</code>. In that case all the
	 *            providers are taken from the mandatory and optional resolver
	 *            resources.
	 * @param mandatory
	 *            full list of mandatory resources or empty list
	 * @param optional
	 *            full list of optional resources or <code>null</code>
	 * @return full list of all the resources that are needed to get:
	 *         <ul>
	 *         <li>all the mandatory provided capabilities from toResolve list
	 *         resolved</li>
	 *         <li>all the optional resources that can be resolved</li>
	 *         </ul>
	 *         The method may return <code>null</code> if any or earlier stated
	 *         conditions is not met.
	 */
	public static List<Resource> getAllDependencies(final BundleContext context,
			final List<Resource> mandatory, final List<Resource> optional) {
		return getAllDependencies(new DefaultResolveContext(context, mandatory,
				optional));
	}

	/**
	 * Returns full list of all the resources that are needed to get:
	 * <ul>
	 * <li>all the mandatory provided capabilities from toResolve list resolved</li>
	 * <li>all the optional resources that can be resolved</li>
	 * </ul>
	 * If any of the mandatory resources cannot be resolved that means that the
	 * resolve fails. In that case result <code>null</code> is returned.
	 * 
	 * @param context
	 *            resolve context holding the mandatory and optional resources
	 *            that should be resolved
	 * @return full list of all the resources that are needed to get:
	 *         <ul>
	 *         <li>all the mandatory provided capabilities from toResolve list
	 *         resolved</li>
	 *         <li>all the optional resources that can be resolved</li>
	 *         </ul>
	 *         The method may return <code>null</code> if any or earlier stated
	 *         conditions is not met.
	 */
	public static List<Resource> getAllDependencies(final ResolveContext context) {
		return getAllDependencies(context, null, null);
	}

	/**
	 * Returns full list of all the resources that are needed to get:
	 * <ul>
	 * <li>all the mandatory provided capabilities from toResolve list resolved</li>
	 * <li>all the optional resources that can be resolved</li>
	 * </ul>
	 * If any of the mandatory resources cannot be resolved that means that the
	 * resolve fails. In that case result <code>null</code> is returned.
	 * 
	 * @param context
	 *            resolve context holding the mandatory and optional resources
	 *            that should be resolved
	 * @param log
	 *            a {@link Log} object to log messages with. may be
	 *            <code>null</code>
	 * @return full list of all the resources that are needed to get:
	 *         <ul>
	 *         <li>all the mandatory provided capabilities from toResolve list
	 *         resolved</li>
	 *         <li>all the optional resources that can be resolved</li>
	 *         </ul>
	 *         The method may return <code>null</code> if any or earlier stated
	 *         conditions is not met.
	 */
	public static List<Resource> getAllDependencies(final ResolveContext context,
			final Log log) {
		return getAllDependencies(context, log, null);
	}

	/**
	 * Returns full list of all the resources that are needed to get:
	 * <ul>
	 * <li>all the mandatory provided capabilities from toResolve list resolved</li>
	 * <li>all the optional resources that can be resolved</li>
	 * </ul>
	 * If any of the mandatory resources cannot be resolved that means that the
	 * resolve fails. In that case result <code>null</code> is returned.
	 * 
	 * @param context
	 *            resolve context holding the mandatory and optional resources
	 *            that should be resolved
	 * @param log
	 *            a {@link Log} object to log messages with. may be
	 *            <code>null</code>
	 * @param bc
	 *            The bundle context used for the logging functionalities. May
	 *            be <code>null</code>.
	 * @return full list of all the resources that are needed to get:
	 *         <ul>
	 *         <li>all the mandatory provided capabilities from toResolve list
	 *         resolved</li>
	 *         <li>all the optional resources that can be resolved</li>
	 *         </ul>
	 *         The method may return <code>null</code> if any or earlier stated
	 *         conditions is not met.
	 */
	public static List<Resource> getAllDependencies(final ResolveContext context,
			final Log log, final BundleContext bc) {
		// Mock caching is on so that getRawResource can map mock revisions created during
		// resolving back to the resources they wrap.
		ResolverWiringContext rwc = new ResolverWiringContext(context, true);
		Map<Resource, BundleRevision> assocMap = new HashMap<Resource, BundleRevision>(3);

		// put mandatory resources
		List<ResourceInfo> infos = new ArrayList<ResourceInfo>();
		if (context.getMandatoryResources() != null) {
			for (Resource res : context.getMandatoryResources()) {
				infos.add(new ResourceInfo(res, true));
			}
		}

		// put optional resources
		if (context.getOptionalResources() != null) {
			for (Resource res : context.getOptionalResources()) {
				infos.add(new ResourceInfo(res, false));
			}
		}

		// first fill the map with mock revisions
		for (ResourceInfo info : infos) {
			// Resources that are already bundle revisions are passed to the resolver as they are;
			// only the others get a mock wrapper in assocMap.
			if (!(info.resource instanceof BundleRevision)) {
				assocMap.put(info.resource, new MockBundleRev(info.resource));
			}
		}

		// initialize resolver and use previously build mock revisions map
		for (ResourceInfo info : infos) {
			// This lookup relies on the loop above having put a mock for every resource that is
			// not a revision.
			BundleRevision target = info.resource instanceof BundleRevision ? (BundleRevision) info.resource
					: assocMap.get(info.resource);

			// Skips resources that an earlier sub-resolve already reached as dependencies, so each
			// one is resolved at most once.
			if (rwc.getStatus(target) == null) {
				ResolveStatus actual = new ResourceResolver(rwc, assocMap,
						ResolverLogger.getInstance(bc)).resolveResource(target);
				// Status 1 is treated as success. A mandatory failure aborts the whole call with
				// null, while an optional failure is kept and filtered out later.
				if (actual.getStatus() != 1 && info.mandatory) {
					return null;
				} // end of if ()

				// add the sub-resolution result to the resolver cache
				rwc.addAllToCache();
			} // end of if ()
		} // end of for ()

		// getResolvedResources never returns null, so this check does not fire; an empty map gives
		// an empty result.
		Map<Resource, ResolveStatus> recv = rwc.getResolvedResources();
		if (recv == null) {
			return null; // no resources resolved at all
		} // end of if ()

		// replace the mock with the actual resources first
		Map<Resource, ResolveStatus> resStat = new HashMap<Resource, ResolveStatus>(recv.size());
		// The resolver keys its results by the mock revisions, so keys are translated back to the
		// caller's resources before being looked up by info.resource.
		Iterator<Map.Entry<Resource, ResolveStatus>> it = recv.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Resource, ResolveStatus> entry = it.next();
			Resource res = entry.getKey();
			ResolveStatus stat = entry.getValue();
			resStat.put(rwc.getRawResource(res, assocMap), stat);
		} // end of while ()

		Map<Resource, List<Wire>> fullDep = new HashMap<Resource, List<Wire>>(
				resStat.size());

		// insert mandatory resources and the optional ones that were resolved
		for (ResourceInfo info : infos) {
			// Mandatory resources are always inserted, since reaching this point means each
			// resolved. Optional ones are inserted only when their status is 1.
			if (info.mandatory
					|| (resStat.containsKey(info.resource) && resStat.get(
							info.resource).getStatus() == 1)) {
				fullDep.put(info.resource, resStat.get(info.resource)
						.getSolution());
			} // end of if ()
		} // end of for ()

		// Computes a transitive closure. Each pass adds the providers of wires that are not yet
		// keys, and it stops when a pass finds none. For example, A wired to B and B wired to C
		// takes three passes: B is added, then C, then nothing new.
		boolean foundNew = true;
		while (foundNew) {
			// we have at least one iteration
			List<Resource> toAdd = new ArrayList<Resource>(1);
			Iterator<List<Wire>> wiresIt = fullDep.values().iterator();
			while (wiresIt.hasNext()) {
				List<Wire> wires = wiresIt.next();
				if (wires == null) {
					continue; // ignore
				} // end of if ()
				Iterator<Wire> wireIt = wires.iterator();
				while (wireIt.hasNext()) {
					Wire w = wireIt.next();
					// A provider can be reached by several wires in one pass, so toAdd may hold
					// duplicates; the later put just overwrites the same key.
					if (!fullDep.containsKey(w.getProvider())) {
						toAdd.add(w.getProvider());
					} // end of if ()
				} // end of while ()
			} // end of while ()
			foundNew = !toAdd.isEmpty();

			Iterator<Resource> addIt = toAdd.iterator();
			while (addIt.hasNext()) {
				Resource res = addIt.next();
				// Assumes every provider has a status in resStat; a provider that is missing there
				// makes get return null.
				fullDep.put(res, resStat.get(res).getSolution());
			} // end of while ()
		} // end of while ()

		return toList(fullDep);
	}

	/**
	 * Creates bundle revision on-the-fly from the specified input stream.
	 * 
	 * @param is
	 *            the input stream to read the resource from
	 * @return new resource
	 * @throws IOException
	 *             if any I/O operation fails
	 */
	public static Resource getResource(final InputStream is) throws IOException {
		return MockBundleRev.getContent(is);
	}

	/**
	 * Creates resolve context on-the-fly that can be used (ex. thru calling
	 * {@link #getAllDependencies(ResolveContext)}). The artifacts from the
	 * given locations on disk are used as capability providers.
	 * <p>
	 * The method accepts list of mandatory and optional resources with each of
	 * them will be marked as mandatory and optional accordingly.
	 * 
	 * @param context
	 *            The bundle context that will be used by the resolve process
	 *            along with all the bundles/artifacts from the provided
	 *            location(s) (if any).
	 * @param mandatory
	 *            full list of mandatory resources or empty list
	 * @param optional
	 *            full list of optional resources or <code>null</code>
	 * @param folders
	 *            various bundle locations (on disk) to be taken and used by the
	 *            resolver
	 * @return the created resolve context
	 * @throws IOException
	 *             if reading an artifact fails
	 */
	public static ResolveContext createResolveContext(final BundleContext context,
			final List<Resource> mandatory, final List<Resource> optional,
			final File... folders) throws IOException {
		List<Resource> capProviders = new ArrayList<Resource>(2);
		// Entries that are not directories or that cannot be listed are skipped without raising an
		// error.
		for (File dir : folders) {
			if (!dir.isDirectory()) {
				continue;
			}
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}

			for (File f : files) {
				if (!f.isFile()) {
					continue; // process only plain files
				}
				ZipInputStream zis = getZipStream(f, null);
				if (zis != null) {
					try {
						Resource res = MockBundleRev.getContent(zis);
						// Uses equals, so a duplicate artifact found in another folder is added
						// only once.
						if (!capProviders.contains(res)) {
							capProviders.add(res);
						}
					} catch (Exception exc) {
						if (exc instanceof IOException) {
							throw (IOException) exc;
						}
					} finally {
						// Closing the zip stream also closes the file stream opened by
						// getZipStream.
						try {
							zis.close();
						} catch (IOException ignore) {
						}
					}
				}
			}
		}
		return new DefaultResolveContext(context, mandatory, optional,
				capProviders);
	}

	/**
	 * Creates resolve context on-the-fly that can be used (ex. thru calling
	 * {@link #getAllDependencies(ResolveContext)}). The artifacts provided as
	 * entries of the input zip stream are used as capability providers.
	 * <p>
	 * The method accepts list of mandatory and optional resources with each of
	 * them will be marked as mandatory and optional accordingly.
	 * 
	 * @param context
	 *            The bundle context that will be used by the resolve process
	 *            along with all the bundles/artifacts from the provided input
	 *            zip stream.
	 * @param mandatory
	 *            full list of mandatory resources or empty list
	 * @param optional
	 *            full list of optional resources or <code>null</code>
	 * @param zis
	 *            the input zip stream with various bundle/artifacts taken and
	 *            used by the resolver
	 * @return the created resolve context
	 * @throws IOException
	 *             if reading the stream fails
	 */
	public static ResolveContext createResolveContext(final BundleContext context,
			final List<Resource> mandatory, final List<Resource> optional,
			final ZipInputStream zis) throws IOException {
		List<Resource> capProviders = new ArrayList<Resource>(2);
		while (zis.getNextEntry() != null) {
			// The returned wrapper is only used as a non-null check; the content itself is read
			// from the outer stream, which is positioned at the current entry.
			ZipInputStream inner = getZipStream(null, zis);
			try {
				if (inner != null) {
					Resource res = MockBundleRev.getContent(zis);
					if (!capProviders.contains(res)) {
						capProviders.add(res);
					}
				}
			} catch (Exception exc) {
				if (exc instanceof IOException) {
					throw (IOException) exc;
				}
			} finally {
				// Moves past the rest of the current entry so that getNextEntry starts at the next
				// one, even when parsing failed.
				zis.closeEntry();
			}
		}
		return new DefaultResolveContext(context, mandatory, optional,
				capProviders);
	}

	/**
	 * Exactly one of file or is is expected. A file that cannot be opened yields null and is
	 * skipped by callers.
	 */
	private static ZipInputStream getZipStream(final File file,
			final InputStream is) {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			if (file != null) {
				fis = new FileInputStream(file);
			}
			zis = new ZipInputStream(file != null ? fis : is);
		} catch (IOException ignore) {
		}
		return zis;
	}
}
