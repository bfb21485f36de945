package com.lorvotor.shareplus.svclient;

/** Marker interface. */
public interface RequestTag {}
