package com.talrovik.ecgi

/**
 * An empty class with no members or behaviour of its own.
 */
class MainFlutterPlugin
