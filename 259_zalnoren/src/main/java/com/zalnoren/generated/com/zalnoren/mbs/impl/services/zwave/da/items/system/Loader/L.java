/*
 * Four int constants, 0 to 3: the first shares the class's name, the other three follow in
 * alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.Loader;

public class L  {
  public static final  int
                          Loader
                          =0,
                          getProvider
                          =1,
                          start
                          =2,
                          stop
                          =3;
}
