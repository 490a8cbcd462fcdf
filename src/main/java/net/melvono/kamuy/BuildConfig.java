package net.melvono.kamuy;

public final class BuildConfig {
}
