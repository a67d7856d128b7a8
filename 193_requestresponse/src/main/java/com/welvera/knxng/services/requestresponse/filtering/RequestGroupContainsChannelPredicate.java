/*
 * Guava predicate that matches requests whose group carries a channel id equal to the configured
 * one. EasyGroupFormatter extracts the "channel" id as text, which is parsed to a Long and
 * compared with equals.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

public class RequestGroupContainsChannelPredicate implements Predicate<Request> {

    private Long channelId;

    public RequestGroupContainsChannelPredicate(Long channelId) {
        this.channelId = channelId;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null) {
            return false;
        }
        String strChannelId = EasyGroupFormatter.getIdOf(input.getGroup(), "channel");
        // A group without a channel id never matches. A non-numeric channel id makes Long.valueOf
        // throw NumberFormatException.
        return strChannelId != null && Long.valueOf(strChannelId).equals(channelId);
    }

}
