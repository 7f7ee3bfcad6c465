/*
 * Declares no members, so implementing it adds only a type.
 */
package com.garrotor.amreader.view;

interface Marker
{
}
