/*
 * Hands one channel to the agent's processChannel, so that the log upload can run on a pool thread
 * or on a new thread.
 */
package com.zalnoren.mprm.gateway.impl.logexagent;

import com.zalnoren.mprm.net.message.Channel;

class ChannelProcessor implements Runnable {
  
  private LogExAgent parrent;
  private Channel channel;
  
  ChannelProcessor(LogExAgent parrent, Channel channel){
    this.parrent = parrent;
    this.channel = channel;
  }
  
  public void run(){
    parrent.processChannel(channel);
  }

}
