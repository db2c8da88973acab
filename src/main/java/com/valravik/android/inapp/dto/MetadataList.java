package com.valravik.android.inapp.dto;

import java.util.ArrayList;

/**
 * In-app messages, in the order the back end or the device store gives them.
 */
public class MetadataList extends ArrayList<Metadata> {
}
