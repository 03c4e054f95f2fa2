package com.sylarel.evillaughsounds;

/** How the app plays its audio; streaming through AudioService is the only kind. */
enum PlayerType {
    STREAM
}
