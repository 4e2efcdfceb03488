package com.norleno.catalistdigital.mobile;

public final class R {
}
