package com.welvera.txa100.link.session;

import java.util.Collection;

/**
 * Lifecycle of a link session: open, modify through the request manager, flush, save, wait, close.
 */
public interface LinkSessionManager {

    /**
     * Permet d'interagir avec le système
     * @return LinkRequestManager
     */
    public LinkRequestManagerWithPersistence getLinkRequestManager();

    /**
     * Génère les requêtes, utilise LinkRequestResponseSenderReceiver
     */
    public boolean flush();

    /**
     * Génère les requêtes sauf sur les canaux passés en paramètre (si canal vidé et envoyé, ne peut pas être vidé à nouveau)
     
     *
     * @param ids
     */
    public boolean flushExcept(Collection<Long> ids);

    /**
     * Ajoute les modifications de liens dans le fichier de configuration EAZ
     */
    public boolean save();
    
    
    /**
     * Nécessaire afin de ne pas vider les buffers
     */
    public void close();

    /**
     * Ouvrir une nouvelle session
     * @param tempDataFilePath : peut être null
     */
    public void open(String tempDataFilePath);

    /**
     * Attendre que toutes les requêtes générées aient répondu
     */
    public void waitUntilFinished();

    

}
