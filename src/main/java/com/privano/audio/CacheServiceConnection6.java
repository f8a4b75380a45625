/*
 * Once the cache service binds, the activity stores it, marks the cache ready and loads the cache
 * file from it. On disconnect only the ready flag is cleared.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
  implements ServiceConnection
{
  final Audio60997 activity;

  CacheServiceConnection6(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    activity.cacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    activity.cacheReady = true;
    activity.cacheService.loadCache("Audio60997_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    // cacheService keeps its reference here. Only the flag changes.
    activity.cacheReady = false;
  }
}
