package com.norleno.hearquotes;

public final class R {
}
