/* Stand-in for the native detection module: built as both libraries BackgroundMonitor loads
   (lib11E02338AAB44C28.so, lib12EA2C2CAAAE4B3D.so). It holds no code. */
