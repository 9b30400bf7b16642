package com.caltatia.taxikip.data.model.map_objects

/**
 * An object the map draws on top of its tiles, such as a Car.
 */
interface OnMapAttachable
