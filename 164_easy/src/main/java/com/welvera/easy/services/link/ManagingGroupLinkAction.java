/*
 * A Runnable that can also report the GroupLink it concerns.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.link.model.GroupLink;

public interface ManagingGroupLinkAction extends Runnable {

    GroupLink getGroupLink();


}
