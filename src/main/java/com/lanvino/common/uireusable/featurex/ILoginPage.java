/*
 * Empty marker interface with no methods, implemented by login pages.
 */
package com.lanvino.common.uireusable.featurex;

public interface ILoginPage {

}
