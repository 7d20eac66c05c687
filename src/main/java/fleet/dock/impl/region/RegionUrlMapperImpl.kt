package fleet.dock.impl.region

import fleet.util.logging.KLoggers

private object RegionUrlMapperImpl {
  /**
   * Logger named after this object's class; the object holds no other state.
   */
  val logger = KLoggers.logger(RegionUrlMapperImpl::class)
}
