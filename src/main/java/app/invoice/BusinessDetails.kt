/*
 * Holds a business's optional name, address lines and contact fields, all nullable and mutable,
 * and implements Serializable so Java serialization can write it.
 */
package app.invoice

import java.io.Serializable

data class BusinessDetails(
  var addressLine1: String? = null,
  var addressLine2: String? = null,
  var addressLine3: String? = null,
  var businessName: String? = null,
  var email: String? = null,
  var phone: String? = null,
  var website: String? = null
) : Serializable {

  /**
   * Prints every field under the label BusinessDetailsModel instead of the class name, with null
   * fields shown as "null".
   */
  override fun toString(): String =
    "BusinessDetailsModel(addressLine1=$addressLine1, addressLine2=$addressLine2, addressLine3=$addressLine3, " +
      "businessName=$businessName, email=$email, phone=$phone, website=$website)"
}
