package com.selnorix.api.models;

import java.util.Map;

/** **************************************************************************

 Билдер, собирающий объект на основе ответа от API, который приходит в
 виде Map<String, Object> response.
 ************************************************************************** */

public interface IApiResponseParser {
	/**
	 * Builds an object from the decoded API response map.
	 */
	Object fromApiResponse(Map<String, Object> response);
}
