/*
 * Checks each JSON-RPC call against a PolicyAdmin before passing it to a RemoteService. The user
 * name comes from the HTTP session, after an optional login through the default HttpContext, or
 * from a request dictionary. doHandleRequest builds an AccessControlContext from that user's
 * identities and demands a RemoteServicePermission for the service and method. system.listMethods
 * calls instead get their method list filtered in place. Under a SecurityManager the call runs
 * through doPrivileged, with lock, run and unlock passing the arguments through instance fields
 * one call at a time.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.invoker.policy;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;

public class PolicyInvoker implements RemoteServiceInvoker, PrivilegedExceptionAction<Object>
{

  private final PolicyAdmin                        pa;
  private final ServiceTracker<HttpContext, HttpContext> customContextTracker;
  /**
   * Identity type passed to findIdentities when resolving the user name.
   */
  private static final String                      ID_TYPE_ROLE = "useradmin";

  PolicyInvoker( PolicyAdmin pa, ServiceTracker<HttpContext, HttpContext> customContextTracker )
  {
    this.pa = pa;
    this.customContextTracker = customContextTracker;
  }

  public Object handleRequest( RemoteService remoteService, String serviceName, String method,
      JSONArray params, HttpServletRequest request ) throws Exception
  {
    HttpSession session = request.getSession();
    String remoteUser = ( String ) session.getAttribute( HttpContext.REMOTE_USER );
    // no user in the session yet: let the default HttpContext authenticate the supplied credentials
    if ( remoteUser == null && request.getHeader( "Authorization" ) != null )
    {
      HttpContext defCtx = customContextTracker.getService();
      // Called with a null response; on success the user name is read again from the same session
      // attribute.
      if ( defCtx != null && defCtx.handleSecurity( request, null ) )
      {
        remoteUser = ( String ) session.getAttribute( HttpContext.REMOTE_USER );
      }
    }
    return doHandleRequest( remoteService, serviceName, method, params, request, remoteUser );
  }

  public Object handleRequest( RemoteService remoteService, String serviceName, String method,
      JSONArray params, Dictionary requestParams ) throws Exception
  {
    // Dictionary path: no servlet request is passed on, and the user comes from the
    // HttpContext.REMOTE_USER key.
    return doHandleRequest( remoteService, serviceName, method, params, null,
        ( String ) requestParams.get( HttpContext.REMOTE_USER ) );
  }

  @SuppressWarnings( "unchecked" )
  private Object doHandleRequest( RemoteService remoteService, String serviceName, String method,
      JSONArray params, HttpServletRequest request, String user ) throws Exception
  {
    // A missing user, or a user with no identities, ends in a SecurityException before any service
    // is called.
    if ( user != null )
    {
      AccessControlContext acc = null;
      List<Identity> identities = pa.findIdentities( user, ID_TYPE_ROLE, null );
      if ( identities != null && identities.size() > 0 )
      {
        acc = pa.getComplexACC( identities );
        // params[0] is an object whose "result" array holds "service/method" strings; each is kept
        // only if the context grants its permission, e.g. "calc/add" is checked as service "calc",
        // method "add". Entries without a slash are dropped, denials are swallowed, and the
        // filtered array replaces "result" before null is returned.
        if ( "system.listMethods".equals( serviceName ) )
        {
          JSONObject rpcCall = params.getJSONObject( 0 );
          JSONArray allMethods = rpcCall.getJSONArray( "result" );
          JSONArray allallowedMethods = new JSONArray();
          for ( int i = 0; i < allMethods.length(); i++ )
          {
            String m = allMethods.getString( i );
            int slash = m.indexOf( '/' );
            if ( slash != -1 )
            {
              serviceName = m.substring( 0, slash );
              method = m.substring( slash + 1 );
              RemoteServicePermission perm = new RemoteServicePermission( serviceName, method );
              try
              {
                acc.checkPermission( perm );
                allallowedMethods.put( m );
              }
              catch ( SecurityException se )
              {
              }
            }
          }
          rpcCall.put( "result", allallowedMethods );
          return null;
        }
        else
        {
          RemoteServicePermission perm = new RemoteServicePermission( serviceName, method );
          // A denied permission throws here, before identities are set or the service is called.
          acc.checkPermission( perm );
          // Marks these identities current for the call; the finally block clears them on every
          // exit, including the direct return below.
          pa.updateCurrentIdentities( identities );
          Object o;
          try
          {
            if ( System.getSecurityManager() == null )
            {
              return remoteService.handleRequest( method, params, request );
            }
            else
            {
              try
              {
                // run takes no arguments, so lock parks them in fields, waiting while another call
                // holds them; run copies them out and unlocks.
                lock( remoteService, method, params, request );
                o = AccessController.doPrivileged( this, acc );
              }
              catch ( PrivilegedActionException pea )
              {
                // Rethrows the service's own exception rather than the wrapper.
                throw pea.getException();
              }
            }
          }
          finally
          {
            pa.updateCurrentIdentities( null );
          }
          return o;
        }
      }
      else
        throw new SecurityException( "No Identity for User: " + user );
    }
    else
      throw new SecurityException( "No User ID in the request!" );
  }

  /**
   * Hand-off slots filled by lock and read by run; locked stays true from lock until run calls
   * unlock.
   */
  boolean     locked;
  RemoteService remoteService;
  String        method;
  JSONArray     params;
  HttpServletRequest request;

  synchronized void lock(RemoteService remoteService, String method, JSONArray params, HttpServletRequest request)
  {
    while ( locked )
    {
      try
      {
        wait();
      }
      catch ( Exception e )
      {
      }
    }
    this.remoteService = remoteService;
    this.method = method;
    this.params = params;
    this.request = request;
    locked = true;
  }
  
  synchronized void unlock()
  {
	remoteService = null;
	method = null;
	params = null;
	request = null;
    locked = false;
    // Wakes every caller waiting in lock so one can claim the slots.
    notifyAll();
  }


  /* (non-Javadoc)
   * @see java.security.PrivilegedExceptionAction#run()
   */
  public Object run() throws Exception
  {
    RemoteService remoteService = this.remoteService;
    String method = this.method;
    JSONArray params = this.params;
    HttpServletRequest request = this.request;
    // Released before the service runs, so other requests can enter lock while this call is still
    // executing.
    unlock();
    return remoteService.handleRequest(method, params, request);
  }
}
