package com.zalnoren.mbs.services.media;

/**
* Defines a set of methods that allow retrieving Control objects that exist for some object. 
*/

public interface Controllable {

	/**
	* Return a list of controls for this object.
	*
	* @return an array of Controls for this object
	*/
	Control[] getSourceControls();


	/**
	* Retrieves the control corresponding to 'controlType'
	*
	* @param controlType the control's type
	* @return the matching Control object
	*/
	Control getSourceControl(String controlType);

}
