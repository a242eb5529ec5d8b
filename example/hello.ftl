Hello ${name}, it is ${today?string("yyyy-MM-dd")}.
You asked for ${request.requestURL}?${request.queryString} (page ${Parameters.page}) as ${user}.
