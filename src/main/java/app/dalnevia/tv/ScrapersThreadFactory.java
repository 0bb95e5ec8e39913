/*
 * Creates threads that all share the given name; classId 0 marks them as daemons so they do not
 * keep the JVM running, while any other id leaves them as ordinary threads.
 */
package app.dalnevia.tv;

import java.util.concurrent.ThreadFactory;

public final class ScrapersThreadFactory implements ThreadFactory {
   public final int classId;
   public final String threadName;

   @Override
   public final Thread newThread(Runnable runnable) {
      switch(this.classId) {
      case 0:
         Thread daemon = new Thread(runnable, this.threadName);
         daemon.setDaemon(true);
         return daemon;
      default:
         return new Thread(runnable, this.threadName);
      }
   }

   public ScrapersThreadFactory(final int classId, final String threadName) {
      this.classId = classId;
      this.threadName = threadName;
   }
}
