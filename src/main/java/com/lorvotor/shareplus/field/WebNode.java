package com.lorvotor.shareplus.field;

/**
 * WebNode maps SharePoint sites, which are confusingly named Webs
 * in their APIs.
 */
public class WebNode extends BaseWebNode {
}
