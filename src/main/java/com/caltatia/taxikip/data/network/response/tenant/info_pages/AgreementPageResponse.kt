/*
 * Maps nothing beyond info; the page text is not read here.
 */
package com.caltatia.taxikip.data.network.response.tenant.info_pages

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class AgreementPageResponse : BaseResponse()
