package nus.dtn.util;

parcelable Descriptor;
