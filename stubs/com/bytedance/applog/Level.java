// Stand-in for the analytics library's Level (no registry serves it): the level whose params a
// LevelParamsProvider supplies.
package com.bytedance.applog;

public enum Level {
    L0, L1
}
